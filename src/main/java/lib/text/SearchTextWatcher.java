package lib.text;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.ArrayAdapter;

import com.lanmelio.mizudroid.app.ContactsList;
import com.lanmelio.mizudroid.app.Phone;
import com.lanmelio.mizudroid.app.PhoneService;

import java.util.ArrayList;
import java.util.List;

import lib.core.AppCore;
import lib.core.ContactsLoadTask;

/**
 * Watches a search or number field, with a mode: 3 is the dialer's number field.
 */
public class SearchTextWatcher implements TextWatcher {
    public int mode;
    public Phone phone;

    public SearchTextWatcher(int mode, Phone phone) {
        this.mode = mode;
        this.phone = phone;
    }

    public ContactsList contactsList;

    /** Mode 2: the contacts tab's search box; each change loads the list again. */
    public SearchTextWatcher(int mode, ContactsList contactsList) {
        this.mode = mode;
        this.contactsList = contactsList;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // the work is done in afterTextChanged
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // the work is done in afterTextChanged
    }

    @Override
    public void afterTextChanged(Editable s) {
        try {
            switch (mode) {
                case 2:
                    contactsList.loadTask = new ContactsLoadTask(contactsList);
                    contactsList.loadTask.execute(s.toString());
                    break;
                case 3:
                    // a new number completes from the recents' numbers (the field's dropdown)
                    if (s.length() <= 1) {
                        List<String> numbers = new ArrayList<String>();
                        for (Object row : PhoneService.recents) numbers.add((String) ((List) row).get(1));
                        phone.numberInput.setAdapter(new ArrayAdapter<String>(phone.getActivity(), android.R.layout.simple_dropdown_item_1line, numbers));
                    }
                    break;
            }
        } catch (Throwable e) {
            AppCore.getInstance().logException(2, "search text watcher (" + mode + ")", e);
        }
    }
}
