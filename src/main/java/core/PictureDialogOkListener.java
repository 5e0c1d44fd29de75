package core;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import com.lanmelio.mizudroid.app.NewUserReg;
import com.lanmelio.mizudroid.app.NewUserSignup;

import java.io.File;

import lib.core.AppCore;

/**
 * OK button of the sign-up screens' picture dialog: creates the image file, sets the screen's
 * pictureFile and starts the camera with request code 199.
 */
public class PictureDialogOkListener implements DialogInterface.OnClickListener {
    public NewUserSignup signup;
    public NewUserReg reg;

    public PictureDialogOkListener(NewUserSignup signup) {
        this.signup = signup;
    }

    public PictureDialogOkListener(NewUserReg reg) {
        this.reg = reg;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        try {
            Activity activity = signup != null ? signup : reg;
            File file = new File(activity.getFilesDir(), "picture_" + System.currentTimeMillis() + ".jpg");
            if (signup != null) signup.pictureFile = file;
            else reg.pictureFile = file;
            // the camera app writes the photo into the file through the app's file provider
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(activity, activity.getPackageName() + ".files", file));
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            activity.startActivityForResult(intent, 199);
        } catch (Throwable e) {
            AppCore.getInstance().logException(2, "takepicture onclick", e);
        }
    }
}
