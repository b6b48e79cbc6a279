package unnamed;

import android.app.Notification;
import android.app.Service;
import android.content.pm.ServiceInfo;

/**
 * Typed foreground start, from API 34 where a foreground service must name its type.
 */
public final class ForegroundStarter {
    // The relay listener keeps polling a server, so it runs as a data-sync service, as the
    // manifest declares. Id 1002 is the listener's notification.
    public static void startTyped(Service service, Notification notification) {
        service.startForeground(1002, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
    }
}
