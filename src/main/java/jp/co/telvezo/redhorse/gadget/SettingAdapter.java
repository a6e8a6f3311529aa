/*
 * Manages a list of number rows stored as a JSON array string in the default shared preferences,
 * and reads and writes two boolean settings kept in the same place. Each row is a JSONObject that
 * holds either a "number" key or the add-button key. When a change would leave the list empty, one
 * add-button placeholder row is inserted instead. Each method that changes the list calls
 * saveNumber before the placeholder is added again, so the placeholder is not written to the
 * stored array.
 */
package jp.co.telvezo.redhorse.gadget;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.co.telvezo.redhorse.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingAdapter extends ArrayAdapter<JSONObject> {
    private static final String ATTR_NUMBER = "number";
    /**
     * JSON for the placeholder row. Its only key is ATTR_ADD_BUTTON, which is the key
     * isAddButtonItem checks.
     */
    private String addBtnJson = "{\"addBtnJson\":\"\"}";
    private static final String ATTR_ADD_BUTTON = "addBtnJson";
    public static final String START_APPLICATION_ON_BOOTUP    = "setting.start_application_on_bootup";
    public static final String AUTOMATIC_CALL                 = "setting.automatic_call";
    public static final String NUMBER_LIST                    = "setting.number_list";
    private SharedPreferences _preferences = null;

    public SettingAdapter(Context context) {
        super(context, 0);
        _preferences = PreferenceManager.getDefaultSharedPreferences(context);

        JSONArray array;
        try {
            // A missing key defaults to an empty array. Text that cannot be parsed also falls back
            // to empty, so a corrupt stored value shows only the placeholder row.
            array = new JSONArray(_preferences.getString(NUMBER_LIST, "[]"));
        } catch (JSONException e) {
            array = new JSONArray();
        }
        if (array.length() == 0) {
            addAnAdditionalButton();
        } else {
            addAll(JSONArrayToList(array));
        }
    }

    /**
     * Converts the stored array to rows. If an element is not a JSON object, the conversion stops
     * there and returns only the rows read before it.
     */
    private List<JSONObject> JSONArrayToList(JSONArray array) {
        List<JSONObject> list = new ArrayList<>();
        try {
            for (int i = 0; i < array.length(); i++) {
                list.add(array.getJSONObject(i));
            }
        } catch (JSONException e) {
        }
        return list;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses the recycled row if one is given, otherwise builds a bare TextView. All styling
        // below is applied again on every call.
        if (convertView == null) {
            convertView = new TextView(getContext());
        }
        final TextView textView = (TextView) convertView;
        JSONObject item = getItem(position);

        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
        // Text is black when the row is enabled and gray when disabled, so rows look greyed out
        // while the automatic-call setting is off.
        textView.setTextColor(new ColorStateList(new int[][]{
                new int[]{android.R.attr.state_enabled},
                new int[]{-android.R.attr.state_enabled},
        }, new int[]{Color.BLACK, Color.GRAY,}));
        textView.setBackgroundResource(R.drawable.number_list_item_background);
        textView.setEnabled(isAutomaticCall());
        textView.setGravity(Gravity.RIGHT);

        try {
            // Number rows show their number. The placeholder has no number key, so getString
            // throws and the add label is shown instead.
            textView.setText(item.getString(ATTR_NUMBER));
        } catch (JSONException e) {
            if (isAddButtonItem(getItem(position))) {
                textView.setText(R.string.add_label);
            }
        }

        return convertView;
    }

    public boolean isStartAppOnBootup() {
        return _preferences.getBoolean(START_APPLICATION_ON_BOOTUP, false);
    }

    public void setStartAppOnBootup(boolean startAppOnBootup) {
        SharedPreferences.Editor editor = _preferences.edit();
        editor.putBoolean(START_APPLICATION_ON_BOOTUP, startAppOnBootup);
        // commit writes synchronously on the calling thread, and its boolean result is ignored.
        editor.commit();
    }

    public boolean isAutomaticCall() {
        return _preferences.getBoolean(AUTOMATIC_CALL, false);
    }

    public void setAutomaticCall(boolean automaticCall) {
        SharedPreferences.Editor editor = _preferences.edit();
        editor.putBoolean(AUTOMATIC_CALL, automaticCall);
        editor.commit();
    }

    public static boolean isAddButtonItem(JSONObject item) {
        try {
            // JSONObject.get throws for a missing key, so this returns true exactly when the
            // add-button key is present.
            return item.get(ATTR_ADD_BUTTON) != null;
        } catch (JSONException e) {
            return false;
        }
    }

    public void addNumber(String number) {
        // Replaces the whole list with this one number. super.clear skips the overriding clear, so
        // no placeholder or empty save happens at this point. A null or empty number leaves the
        // list empty; that empty list is saved and then shown as the placeholder row.
        super.clear();
        try {
            if (number != null && !number.isEmpty()) {
                JSONObject item = new JSONObject();
                item.put(ATTR_NUMBER, number);
                add(item);
            }
            saveNumber();
            if (getCount() == 0) addAnAdditionalButton();
        } catch (JSONException e) {
            addAnAdditionalButton();
        }
    }

    public String[] getAutomaticCallingNumbers() {
        String[] numbers = new String[this.getCount()];
        for (int i = 0; i < this.getCount(); i++) {
            try {
                // Reads the number of each row by position.
                numbers[i] = this.getItem(i).getString(ATTR_NUMBER);
            } catch (JSONException e) {
                numbers = null;
            }
        }
        return numbers;
    }

    @Override
    public void remove(JSONObject object) {
        super.remove(object);
        // Saves the shorter list first. If that was the last row, the placeholder is added back
        // without being stored.
        saveNumber();
        if (getCount() == 0) addAnAdditionalButton();
    }

    public void remove(int index) {
        remove(getItem(index));
        if (getCount() == 0) addAnAdditionalButton();
    }

    private void saveNumber() {
        JSONArray array = new JSONArray();
        // Serialises every current row in adapter order and overwrites the stored list.
        for (int i = 0; i < getCount(); i++) {
            array.put(getItem(i));
        }
        SharedPreferences.Editor editor = _preferences.edit();
        editor.putString(NUMBER_LIST, array.toString());
        editor.commit();
    }

    @Override
    public void clear() {
        super.clear();
        saveNumber();
        addAnAdditionalButton();
    }

    private void addAnAdditionalButton() {
        try {
            // A parse failure is swallowed, which leaves the list without a placeholder.
            add(new JSONObject(addBtnJson));
        } catch (JSONException e) {
        }
    }

    public String getNumber(int index) {
        JSONObject item;
        try {
            item = getItem(index);
            // Returns null both for the placeholder row and for any row without a number.
            if (isAddButtonItem(item)) return null;
            return item.getString(ATTR_NUMBER);
        } catch (JSONException e) {
            return null;
        }
    }
}
