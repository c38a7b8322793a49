/*
 * Inputs for one chat load; ChatLoadTask passes each field to ChatAnalyzer.analyze.
 */
package app.analysis;

import android.net.Uri;

import java.util.Date;

public final class TaskParams {
    public Uri uri;
    public Date firstMessage;
    public Date lastMessage;
    public String chatName;
    public String onlyUser;
}
