/*
 * Final Session implementation that adds no members or behaviour.
 */
package impl;

import session.Session;

public final class DefaultSession implements Session {
}
