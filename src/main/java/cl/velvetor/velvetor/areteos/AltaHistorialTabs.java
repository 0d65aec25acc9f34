package cl.velvetor.velvetor.areteos;

import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;

import cl.velvetor.velvetor.bastones.BastonManager;
import cl.velvetor.velvetor.service.SyncManager;
import cl.velvetor.velvetor.utils.TabsActivity;

/**
 * Tab host of the alta history: AltaHistorial (live calves) and AltaMuertoHistorial (dead
 * calves). These pages register no handlers, so this activity does, as every list screen does.
 */
public class AltaHistorialTabs extends TabsActivity {

    public AltaHistorialTabs() {
        super("Vivos", "Muertos");
    }

    @Override
    protected Fragment getPage(int position) {
        return position == 0 ? new AltaHistorial() : new AltaMuertoHistorial();
    }

    private Handler syncHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // sync error
                case 102:
                    SyncManager.getInstance().activitySyncError(AltaHistorialTabs.this, (String) msg.obj);
                    break;
            }
        }
    };

    /**
     * Reader events: 0 connected, 1 tag read (only printed here), 2 interrupted, 3 failed.
     */
    private Handler bastonHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    BastonManager.getInstance().activityConnectionSuccessful(AltaHistorialTabs.this);
                    break;
                case 1:
                    BastonManager.getInstance().activityMessageRead(AltaHistorialTabs.this);
                    System.out.println((String) msg.obj);
                    break;
                case 2:
                    BastonManager.getInstance().activityConnectionInterrupted(AltaHistorialTabs.this);
                    break;
                case 3:
                    BastonManager.getInstance().activityConnectionFailed(AltaHistorialTabs.this);
                    break;
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        SyncManager.getInstance().setHandler(syncHandler);
        BastonManager.getInstance().setHandler(bastonHandler);
    }

    @Override
    protected void onPause() {
        super.onPause();
        SyncManager.getInstance().setHandler(null);
        BastonManager.getInstance().setHandler(null);
    }
}
