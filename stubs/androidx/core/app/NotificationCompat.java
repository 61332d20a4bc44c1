// Stand-in for androidx.core (not served here): a Builder that hands on to Notification.Builder.
package androidx.core.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

public final class NotificationCompat {
    public static final int PRIORITY_LOW = Notification.PRIORITY_LOW;

    private NotificationCompat() {}

    @SuppressWarnings("deprecation")
    public static class Builder {
        private final Notification.Builder b;

        /**
         * Needs API 26, as Notification.Builder(Context, String) exists only from there; the
         * AndroidX builder also works on older releases.
         */
        public Builder(Context context, String channelId) { b = new Notification.Builder(context, channelId); }

        public Builder setSmallIcon(int icon) { b.setSmallIcon(icon); return this; }
        public Builder setContentTitle(CharSequence title) { b.setContentTitle(title); return this; }
        public Builder setContentText(CharSequence text) { b.setContentText(text); return this; }
        public Builder setContentIntent(PendingIntent intent) { b.setContentIntent(intent); return this; }
        public Builder setOngoing(boolean ongoing) { b.setOngoing(ongoing); return this; }
        public Builder setShowWhen(boolean show) { b.setShowWhen(show); return this; }
        public Builder setPriority(int priority) { b.setPriority(priority); return this; }
        public Builder setCategory(String category) { b.setCategory(category); return this; }
        public Builder addAction(int icon, CharSequence title, PendingIntent intent) { b.addAction(icon, title, intent); return this; }
        public Notification build() { return b.build(); }
    }
}
