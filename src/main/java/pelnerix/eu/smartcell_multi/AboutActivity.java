/*
 * Shows an info screen with one table row for each of seven sensor slots, read from the connection
 * flags and settings objects held on MainActivity.Instance. Every time the activity resumes, each
 * row is rebuilt. A connected slot's row becomes visible with a frame in the slot's color, a
 * shortened device name, the firmware and the laird_version text; the rows of other slots turn
 * invisible. The Help button makes sure a PDF manual exists in the external storage root, copying
 * it out of the app's assets with CopyAssetsbrochure and copyFile when it is absent. It then hands
 * the file to an installed PDF viewer, or shows a toast when none is found.
 */
package pelnerix.eu.smartcell_multi;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class AboutActivity extends AppCompatActivity{
    /**
     * Name of the manual. CopyAssetsbrochure matches asset names against it ignoring case, and the
     * Help button builds the external-storage path from it, so both must agree for the copied file
     * to be found.
     */
    String filename="manual_SLC_M_v1.0.pdf";
    CellSettings _mainSettings = null;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        _mainSettings = new CellSettings();

    }

    /**
     * All row contents and both button listeners are set here rather than in onCreate, so coming
     * back to this screen reflects connections that changed in the meantime.
     */
    protected void onResume() {
        super.onResume();

        // Rows A1 to A7 pair with connection flags and settings objects 1 to 7. Each block below
        // handles one pair with the same steps.
        TableRow tr1 = findViewById(R.id.tableRowA1);
        TableRow tr2 = findViewById(R.id.tableRowA2);
        TableRow tr3 = findViewById(R.id.tableRowA3);
        TableRow tr4 = findViewById(R.id.tableRowA4);
        TableRow tr5 = findViewById(R.id.tableRowA5);
        TableRow tr6 = findViewById(R.id.tableRowA6);
        TableRow tr7 = findViewById(R.id.tableRowA7);

        if(MainActivity.Instance._isConnected1) {
            TextView tvN = findViewById(R.id.textViewName1);
            TextView tvF = findViewById(R.id.textViewFirm1);
            TextView tvS = findViewById(R.id.textViewSoft1);
            tr1.setVisibility(TableRow.VISIBLE);
            // A frame_color of -1 falls back to black. Because -1 is also the int value of
            // Color.WHITE, a stored white is drawn black as well.
            if(MainActivity.Instance._mainSettings1.frame_color == -1)
               changeFrameColor(R.drawable.border_square1,Color.BLACK,tr1);
            else
                changeFrameColor(R.drawable.border_square1,MainActivity.Instance._mainSettings1.frame_color, tr1);

            String deviceName = MainActivity.Instance._mainSettings1.name;
            // When both brackets occur, slot 1 drops everything up to and including the first ']'.
            // For example "[A]Cell" has ']' at index 2 and becomes substring(3) = "Cell". Without
            // both brackets the full name is shown.
            if( deviceName.contains("[") && deviceName.contains("]")) {
                String short_name = deviceName.substring(deviceName.indexOf("]") + 1);
                tvN.setText(short_name);
            }
            else
            tvN.setText(deviceName);

            tvF.setText(MainActivity.Instance._mainSettings1.firmware);
            tvS.setText(MainActivity.Instance._mainSettings1.laird_version);
        }
        else
        {
            // INVISIBLE, unlike GONE, keeps the row's space, so the rows of connected slots stay
            // at the same place in the table.
            tr1.setVisibility(TableRow.INVISIBLE);
        }

        if(MainActivity.Instance._isConnected2) {
            TextView tvN = findViewById(R.id.textViewName2);
            TextView tvF = findViewById(R.id.textViewFirm2);
            TextView tvS = findViewById(R.id.textViewSoft2);
            tr2.setVisibility(TableRow.VISIBLE);
            if(MainActivity.Instance._mainSettings2.frame_color == -1)
                changeFrameColor(R.drawable.border_square2,Color.BLACK,tr2);
            else
                changeFrameColor(R.drawable.border_square2,MainActivity.Instance._mainSettings2.frame_color, tr2);

            String deviceName = MainActivity.Instance._mainSettings2.name;
            // Slots 2 to 7 use '<' and '>' as markers instead: "<2>Load" has '>' at index 2 and
            // shows as "Load". Only the first '>' counts, so any later ones stay in the shown
            // name.
            if( deviceName.contains("<") && deviceName.contains(">")) {
                String short_name = deviceName.substring(deviceName.indexOf(">") + 1);

                tvN.setText(short_name);
            }
            else
            tvN.setText(deviceName);

            tvF.setText(MainActivity.Instance._mainSettings2.firmware);
            tvS.setText(MainActivity.Instance._mainSettings2.laird_version);
        }
        else{
            tr2.setVisibility(TableRow.INVISIBLE);
        }
        if(MainActivity.Instance._isConnected3) {
            TextView tvN = findViewById(R.id.textViewName3);
            TextView tvF = findViewById(R.id.textViewFirm3);
            TextView tvS = findViewById(R.id.textViewSoft3);
            tr3.setVisibility(TableRow.VISIBLE);
            if(MainActivity.Instance._mainSettings3.frame_color == -1)
                changeFrameColor(R.drawable.border_square3,Color.BLACK, tr3);
            else
                changeFrameColor(R.drawable.border_square3,MainActivity.Instance._mainSettings3.frame_color, tr3);

            String deviceName = MainActivity.Instance._mainSettings3.name;
            if( deviceName.contains("<") && deviceName.contains(">")) {
                String short_name = deviceName.substring(deviceName.indexOf(">") + 1);

                tvN.setText(short_name);
            }
            else
            tvN.setText(deviceName);

            tvF.setText(MainActivity.Instance._mainSettings3.firmware);
            tvS.setText(MainActivity.Instance._mainSettings3.laird_version);
        }
        else{
            tr3.setVisibility(TableRow.INVISIBLE);
        }
        if(MainActivity.Instance._isConnected4) {
            TextView tvN = findViewById(R.id.textViewName4);
            TextView tvF = findViewById(R.id.textViewFirm4);
            TextView tvS = findViewById(R.id.textViewSoft4);
            tr4.setVisibility(TableRow.VISIBLE);
            if(MainActivity.Instance._mainSettings4.frame_color == -1)
                changeFrameColor(R.drawable.border_square4,Color.BLACK, tr4);
            else
                changeFrameColor(R.drawable.border_square4,MainActivity.Instance._mainSettings4.frame_color, tr4);

            String deviceName = MainActivity.Instance._mainSettings4.name;
            if( deviceName.contains("<") && deviceName.contains(">")) {
                String short_name = deviceName.substring(deviceName.indexOf(">") + 1);

                tvN.setText(short_name);
            }
            else
            tvN.setText(deviceName);

            tvF.setText(MainActivity.Instance._mainSettings4.firmware);
            tvS.setText(MainActivity.Instance._mainSettings4.laird_version);
        }
        else{
            tr4.setVisibility(TableRow.INVISIBLE);
        }

        if(MainActivity.Instance._isConnected5) {
            TextView tvN = findViewById(R.id.textViewName5);
            TextView tvF = findViewById(R.id.textViewFirm5);
            TextView tvS = findViewById(R.id.textViewSoft5);
            tr5.setVisibility(TableRow.VISIBLE);
            if(MainActivity.Instance._mainSettings5.frame_color == -1)
                changeFrameColor(R.drawable.border_square5,Color.BLACK,tr5);

            else
                changeFrameColor(R.drawable.border_square5,MainActivity.Instance._mainSettings5.frame_color, tr5);

            String deviceName = MainActivity.Instance._mainSettings5.name;
            if( deviceName.contains("<") && deviceName.contains(">")) {
                String short_name = deviceName.substring(deviceName.indexOf(">") + 1);

                tvN.setText(short_name);
            }
            else
            tvN.setText(deviceName);

            tvF.setText(MainActivity.Instance._mainSettings5.firmware);
            tvS.setText(MainActivity.Instance._mainSettings5.laird_version);
        }
        else{
            tr5.setVisibility(TableRow.INVISIBLE);
        }

        if(MainActivity.Instance._isConnected6) {
            TextView tvN = findViewById(R.id.textViewName6);
            TextView tvF = findViewById(R.id.textViewFirm6);
            TextView tvS = findViewById(R.id.textViewSoft6);
            tr6.setVisibility(TableRow.VISIBLE);
            if(MainActivity.Instance._mainSettings6.frame_color == -1)
                changeFrameColor(R.drawable.border_square6,Color.BLACK,tr6);
            else
                changeFrameColor(R.drawable.border_square6,MainActivity.Instance._mainSettings6.frame_color, tr6);

            String deviceName = MainActivity.Instance._mainSettings6.name;
            if( deviceName.contains("<") && deviceName.contains(">")) {
                String short_name = deviceName.substring(deviceName.indexOf(">") + 1);

                tvN.setText(short_name);
            }
            else
            tvN.setText(deviceName);

            tvF.setText(MainActivity.Instance._mainSettings6.firmware);
            tvS.setText(MainActivity.Instance._mainSettings6.laird_version);
        }
        else{
            tr6.setVisibility(TableRow.INVISIBLE);
        }

        if(MainActivity.Instance._isConnected7) {
            TextView tvN = findViewById(R.id.textViewName7);
            TextView tvF = findViewById(R.id.textViewFirm7);
            TextView tvS = findViewById(R.id.textViewSoft7);
            tr7.setVisibility(TableRow.VISIBLE);
            if(MainActivity.Instance._mainSettings7.frame_color == -1)
                changeFrameColor(R.drawable.border_square7,Color.BLACK, tr7);
            else
                changeFrameColor(R.drawable.border_square7,MainActivity.Instance._mainSettings7.frame_color, tr7);

            String deviceName = MainActivity.Instance._mainSettings7.name;
            if( deviceName.contains("<") && deviceName.contains(">")) {
                String short_name = deviceName.substring(deviceName.indexOf(">") + 1);

                tvN.setText(short_name);
            }
            else
            tvN.setText(deviceName);

            tvF.setText(MainActivity.Instance._mainSettings7.firmware);
            tvS.setText(MainActivity.Instance._mainSettings7.laird_version);
        }
        else{
            tr7.setVisibility(TableRow.INVISIBLE);
        }

        // setOnClickListener replaces any earlier listener, so attaching listeners on every resume
        // still leaves exactly one handler per button.
        final Button btBack=findViewById(R.id.buttonABback);
        final  Button btHelp=findViewById(R.id.buttonABhelp);

        btBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        btHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If no asset matches or the copy fails, the file is still missing and the viewer
                // is given a path that does not exist.
                File fileBrochure = new File(Environment.getExternalStorageDirectory() + "/" + filename);
                if (!fileBrochure.exists())
                {
                    CopyAssetsbrochure();
                }

   /** PDF reader code */
                File file = new File(Environment.getExternalStorageDirectory() + "/" + filename);

                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.fromFile(file), "application/pdf");
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // The activity is started through the application context, which is not an
                // Activity, so FLAG_ACTIVITY_NEW_TASK is required. setFlags above first replaces
                // all flags with CLEAR_TOP, and this line adds NEW_TASK to it.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                try {
                    getApplicationContext().startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // ActivityNotFoundException means no installed app handles application/pdf.
                    toastNoPdfViewer();
                }
            }
        });

    }

    @Override
    public void onStop() {
        super.onStop();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        finish();

    }

    /**
     * Tells the user that the manual could not be opened because no app handles PDF files.
     */
    void toastNoPdfViewer()
    {
        Toast.makeText(this, "No Application Available to View PDF", Toast.LENGTH_SHORT).show();
    }

    /**
     * Searches the asset root for a name equal to filename, ignoring case. The first match is
     * copied to the external storage root under the asset's own name. If listing fails, nothing is
     * copied. A failed copy is logged, its streams closed and its partial file deleted, and the
     * loop goes on to any further match.
     */
    private void CopyAssetsbrochure() {
        AssetManager assetManager = getAssets();
        String[] files = null;
        try {
            // list("") returns only the names directly in the assets root; subfolders are not
            // searched.
            files = assetManager.list("");
        } catch (IOException e) {
            Log.e("tag", e.getMessage());
        }
        if (files == null) {
            return;
        }
        for(String assetName : files) {
            if (assetName.equalsIgnoreCase(filename)) {
                InputStream in = null;
                OutputStream out = null;
                try {
                    in = assetManager.open(assetName);
                    out = new FileOutputStream(Environment.getExternalStorageDirectory() + "/" + assetName);
                    copyFile(in, out);
                    // Each stream is set to null once it is closed, so if a later step throws, the
                    // catch block does not close it a second time.
                    in.close();
                    in = null;
                    out.flush();
                    out.close();
                    out = null;
                    break;
                } catch (Exception e) {
                    Log.e("tag", e.getMessage());
                    try {
                        if (in != null) in.close();
                        if (out != null) out.close();
                    } catch (IOException ce) {
                        Log.e("tag", ce.getMessage());
                    }
                    // The delete also runs when open failed before the output file was created;
                    // File.delete then just returns false.
                    new File(Environment.getExternalStorageDirectory() + "/" + assetName).delete();
                }
            }
        }
    }

    /**
     * Copies in 1024-byte chunks until read returns -1. It writes only the count actually read, so
     * a short last chunk adds no stale bytes. It closes neither stream; that stays the caller's
     * job.
     */
    private void copyFile(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[1024];
        int read;
        while((read = in.read(buffer)) != -1){
            out.write(buffer, 0, read);
        }
    }

    /**
     * Recolors a drawable resource according to its runtime type. A ShapeDrawable gets a new paint
     * color, a GradientDrawable a 3-pixel stroke in the color, and a ColorDrawable a new fill.
     * Only the GradientDrawable case assigns the drawable as view's background; the other cases
     * change only the drawable object.
     */
    public void changeFrameColor(int drawable, int color, LinearLayout view) {

        Drawable sd  = ResourcesCompat.getDrawable(getResources(), drawable, null);

        // mutate() gives the drawable its own state, so changing its color does not alter other
        // drawables loaded from the same resource.
        if (sd instanceof ShapeDrawable) {
            ((ShapeDrawable)sd.mutate()).getPaint().setColor(color);

        } else if (sd instanceof GradientDrawable) {
            ((GradientDrawable) sd).setStroke(3, color);
            view.setBackground(sd);

        } else if (sd instanceof ColorDrawable) {
            ((ColorDrawable) sd.mutate()).setColor(color);

        }
    }

}
