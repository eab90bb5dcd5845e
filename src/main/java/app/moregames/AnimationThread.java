/*
 * Runs one background thread for the More games canvas. runTask puts a task code and its data into
 * a one-slot mailbox under the lock and wakes the thread, which empties the slot and runs the task
 * outside the lock. Network tasks download over HTTP from linkUrl or imageUrl, which must be set
 * first, and write what they parse into the canvas or into the given entry array. The outcome is
 * left in the canvas's pendingChoice and pendingKind for it to pick up: 0 for success, 1 for
 * failure, 2 after an abort.
 */
package app.moregames;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

import app.core.AppUtils;

// the portal's worker: runs one task at a time for the screen and hands the result back
// tasks: 4 set up the screen, 0 fetch the catalogue, 1 fetch one entry, 2 fetch a preview
public class AnimationThread implements Runnable {
    /**
     * Shared by every worker because it is static: holds the queued or running task's code, and -1
     * when idle.
     */
    public static int pendingAction = -1;
    public int timeLeft;
    /**
     * Setting it during a fetch stops the read loop and makes fetch return null; runTask clears
     * it.
     */
    public boolean finished;
    public boolean running;
    /**
     * A task queued before the thread has taken the previous one replaces it.
     */
    public Object requestKind;
    public int progressTotal;
    public int progressDone;
    MoreGamesCanvas canvas;
    Object[] data;
    String imageUrl;
    String linkUrl;
    String linkText;

    public AnimationThread(MoreGamesCanvas canvas) {
        this.canvas = canvas;
    }

    public void setImageUrl(String url) {
        this.imageUrl = url;
    }

    public void setLinkUrl(String url) {
        this.linkUrl = url;
    }

    public void setLinkText(String text) {
        this.linkText = text;
    }

    public void start() {
        this.running = true;
        new Thread(this).start();
    }

    /**
     * notify wakes a waiting run so it sees running false and exits; a task already under way
     * finishes first.
     */
    public synchronized void stop() {
        this.running = false;
        this.notify();
    }

    public synchronized void runTask(byte kind, Object[] data) {
        this.requestKind = new Byte(kind);
        this.data = data;
        this.finished = false;
        this.timeLeft = 15000;
        this.progressTotal = 0;
        this.progressDone = 0;
        pendingAction = kind;
        this.notify();
    }

    public void run() {
        while (this.running) {
            byte kind;
            Object[] taskData;
            synchronized (this) {
                while (this.running && this.requestKind == null) {
                    try {
                        this.wait();
                    } catch (InterruptedException e) {
                    }
                }
                if (!this.running) {
                    break;
                }
                kind = ((Byte) this.requestKind).byteValue();
                taskData = this.data;
                // Clearing the slot under the lock lets runTask queue the next task while this one
                // runs.
                this.requestKind = null;
            }
            // Task 4 leaves the canvas's pending fields untouched.
            if (kind == 4) {
                this.canvas.initScreen();
                pendingAction = -1;
                continue;
            }
            // Defaults to 1, so an exception or an unknown kind reports failure.
            byte choice = 1;
            try {
                if (kind == 0) {
                    choice = this.fetchCatalogue();
                } else if (kind == 1) {
                    choice = this.fetchEntry(taskData);
                } else if (kind == 2) {
                    this.canvas.clearCache();
                    this.canvas.setCurrentEntry(kind, taskData);
                    choice = this.fetchPreview(taskData);
                }
            } catch (Exception e) {
                choice = 1;
            }
            // An abort turns a failure into 2, while a task that had already succeeded still
            // reports 0.
            if (this.finished && choice != 0) {
                choice = 2;
            }
            pendingAction = -1;
            this.canvas.pendingChoice = choice;
            this.canvas.pendingKind = kind;
        }
    }

    /**
     * Returns null for any status other than 200, or after an abort; exceptions pass to run, and
     * the stream and connection are closed on every path.
     */
    byte[] fetch(String url) throws Exception {
        HttpConnection c = (HttpConnection) Connector.open(url);
        InputStream in = null;
        try {
            if (c.getResponseCode() != HttpConnection.HTTP_OK) {
                return null;
            }
            this.progressTotal = (int) c.getLength();
            in = c.openInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[256];
            int n;
            while (!this.finished && (n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
                this.progressDone += n;
            }
            return this.finished ? null : out.toByteArray();
        } finally {
            if (in != null) {
                in.close();
            }
            c.close();
        }
    }

    /**
     * Appends "?" when the URL has no query yet and "&" otherwise: "x" gives "x?", and "x?a=1"
     * gives "x?a=1&".
     */
    static String query(String url) {
        return url + (url.indexOf('?') < 0 ? "?" : "&");
    }

    // catalogue lines: E game entry, G group entry (fields as in /gs_moregames.bin),
    // I the included group list, L "groupId,gameId,..."
    byte fetchCatalogue() throws Exception {
        byte[] bytes = this.fetch(query(this.linkUrl) + "func=catalogue&lang=" + AppUtils.language);
        if (bytes == null) {
            return 1;
        }
        Vector games = new Vector();
        Vector groups = new Vector();
        Vector items = new Vector();
        String included = null;
        Vector lines = AppUtils.split(new String(bytes, "UTF-8"), '\n');
        for (int i = 0; i < lines.size(); i++) {
            String[] f = AppUtils.toStringArray(AppUtils.split((String) lines.elementAt(i), '\t'));
            if (f[0].equals("I") && f.length > 1) {
                included = f[1];
            } else if (f[0].equals("L") && f.length > 1) {
                items.addElement(f[1]);
            } else if (f[0].equals("E") || f[0].equals("G")) {
                Object[] entry = new Object[8];
                for (int j = 0; j < 8; j++) {
                    // Fields start one after the tag, so "E", "7", "Name" give {"7", "Name", "",
                    // "", "", "", "", ""}; any fields past eight are dropped.
                    entry[j] = j + 1 < f.length ? f[j + 1] : "";
                }
                (f[0].equals("E") ? games : groups).addElement(entry);
            }
        }
        if (included == null) {
            return 1;
        }
        Object[] gameArray = new Object[games.size()];
        games.copyInto(gameArray);
        Object[] groupArray = new Object[groups.size()];
        groups.copyInto(groupArray);
        Object[] itemArray = new Object[items.size()];
        items.copyInto(itemArray);
        this.canvas.mergeGames(gameArray, groupArray, included, itemArray);
        return 0;
    }

    // one entry's text and link: "text<TAB>link"
    byte fetchEntry(Object[] entry) throws Exception {
        byte[] bytes = this.fetch(query(this.linkUrl) + "func=entry&id=" + entry[0] + "&lang=" + AppUtils.language);
        if (bytes == null) {
            return 1;
        }
        String[] f = AppUtils.toStringArray(AppUtils.split(new String(bytes, "UTF-8").trim(), '\t'));
        entry[2] = f[0];
        // The text always replaces slot 2, but slot 3 keeps its old link unless the reply carries
        // a non-empty one.
        if (f.length > 1 && f[1].length() > 0) {
            entry[3] = f[1];
        }
        return 0;
    }

    byte fetchPreview(Object[] entry) throws Exception {
        byte[] bytes = this.fetch(query(this.imageUrl) + "id=" + entry[0]);
        // An empty or refused body fails; otherwise the raw image bytes go into slot 5.
        if (bytes == null || bytes.length == 0) {
            return 1;
        }
        entry[5] = bytes;
        return 0;
    }
}
