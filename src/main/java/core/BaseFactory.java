/*
 * Abstract base whose one method, create(), returns a Session.
 */
package core;

import session.Session;

public abstract class BaseFactory {
    public abstract Session create();
}
