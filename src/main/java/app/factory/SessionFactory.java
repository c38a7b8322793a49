/*
 * Each create call returns a new DefaultSession, and final stops subclasses overriding this.
 */
package app.factory;

import core.BaseFactory;
import impl.DefaultSession;
import session.Session;

public class SessionFactory extends BaseFactory {
    @Override
    public final Session create() {
        return new DefaultSession();
    }
}
