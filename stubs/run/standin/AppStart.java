// The start: the app on its Robolectric host with the stand-ins; see the class comment.
package standin;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start: the cloud and device stand-ins, then the app's launcher activity on its Robolectric
 * host for run.seconds (default 20); prints what the screen then shows and saves it as
 * target/screen.png. mvn -q test -Dtest=AppStart [-Drun.seconds=N]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class AppStart {
    @Test
    public void run() throws Exception {
        try (CloudStandIn cloud = new CloudStandIn("stubs/cloud.txt");
             DeviceStandIn device = new DeviceStandIn("5C:CF:7F:00:00:05");
             Host host = new Host().launchApp()) {
            host.run(Long.getLong("run.seconds", 20) * 1000);
            Activity screen = host.top();
            StringBuilder text = new StringBuilder(screen.getClass().getSimpleName() + ":\n");
            show(screen.getWindow().getDecorView(), text, "");
            System.out.print(text);
            View root = screen.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream png = new FileOutputStream("target/screen.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
            }
        }
    }

    /** The visible texts, a list's rows each on one line. */
    static void show(View view, StringBuilder text, String row) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            text.append(row.isEmpty() ? "" : " ").append(((TextView) view).getText()).append(row.isEmpty() ? "\n" : "");
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (view instanceof ListView) {
                    text.append("row ").append(i + 1).append(':');
                    show(group.getChildAt(i), text, "row");
                    text.append('\n');
                } else {
                    show(group.getChildAt(i), text, row);
                }
            }
        }
    }
}
