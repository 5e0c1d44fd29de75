package core;

import android.content.DialogInterface;

import com.lanmelio.mizudroid.app.NewUserReg;
import com.lanmelio.mizudroid.app.NewUserSignup;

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
        throw new UnsupportedOperationException("not written yet");
    }
}
