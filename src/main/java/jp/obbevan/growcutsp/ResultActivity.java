/*
 * Shows the bitmap kept in the application object and lets the user save it as a PNG in the public
 * Pictures folder. onCreate reads the bitmap once into a field, and the save menu item later
 * writes that field. The up button finishes the activity.
 */
package jp.obbevan.growcutsp;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ResultActivity extends AppCompatActivity {
    private Bitmap bitmap = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_result);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.app_name);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        MyApplication MyApp = (MyApplication)this.getApplication();
        // This is null whenever nothing set it in this process, for example when the activity is
        // recreated after the process was killed; save then reports failure.
        bitmap = MyApp.getBitmap();

        ImageView imageView = (ImageView)findViewById(R.id.imageViewResult);
        imageView.setImageBitmap(bitmap);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_result, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        switch(item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.action_save:
                save();
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    private void save() {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        // Naming by the current time in milliseconds gives each save its own file unless two saves
        // fall in the same millisecond.
        File file = new File(dir, "PhotoCutter_" + System.currentTimeMillis() + ".png");

        try {
            // A missing bitmap is raised as an IOException so that it shares the failure toast
            // with write errors.
            if (bitmap == null) throw new IOException("no picture");
            // The result of mkdirs is ignored; if the folder cannot be made, the FileOutputStream
            // constructor throws FileNotFoundException, which the catch below handles.
            dir.mkdirs();
            FileOutputStream out = new FileOutputStream(file);
            // PNG is lossless, so the quality value of 100 has no effect here.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
            Toast.makeText(this, getString(R.string.msg_saved, file.getPath()), Toast.LENGTH_SHORT).show();
        } catch (IOException exception) {
            Toast.makeText(this, R.string.msg_save_failure, Toast.LENGTH_SHORT).show();
        }
    }
}
