package common.ui;

import com.lanmelio.mizudroid.app.R;

/**
 * Array resources by name: Phone finds an array's id from the name held in a string resource.
 */
public class StringRes {
    public static int call_access_numbers = R.array.call_access_numbers;
}
