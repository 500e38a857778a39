/*
 * Dialog that lets the user choose the app language from a spinner and saves the chosen code under
 * the pref_language preference. Spinner positions line up with the entries of
 * arr_format_language_codes: the stored code is looked up there to preselect a position, and the
 * selected position indexes back into the array on save.
 */
package app.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Spinner;

import androidx.fragment.app.DialogFragment;

import app.database.PreferenceInfo;

import com.lorverex.momocart.R;

import java.util.Arrays;
import java.util.List;

public class LanguageDialog extends DialogFragment {


    public PreferenceInfo preferenceManager;
    public Spinner languageSpinner;

    public LanguageDialog() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The preference store is fetched once here and used both to preselect and to save.
        preferenceManager = PreferenceInfo.getInstance(getContext());
    }

    @Override
    public void onStart() {
        super.onStart();

        if (getDialog() != null) {
            Window window = getDialog().getWindow();
            if (window != null) {
                window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
        }
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_language, container, false);

        if (getDialog() != null) {
            getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
            if (getDialog().getWindow() != null) {
                getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            }
        }

        // Views
        languageSpinner = view.findViewById(R.id.language_spinner);
        Button saveButton = view.findViewById(R.id.btn_save);

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Position and code are matched by index, so position 2 saves the third entry of
                // arr_format_language_codes; the spinner's entries must stay in the same order as
                // that array.
                int languageIndex = languageSpinner.getSelectedItemPosition();
                String[] languageCodes = getResources().getStringArray(R.array.arr_format_language_codes);
                String language = languageCodes[languageIndex];

                preferenceManager.putString(getContext(), getString(R.string.pref_language), language);
                // The dialog closes right after the code is saved.
                dismiss();
            }
        });

        List<String> formatCodes = Arrays.asList(getResources().getStringArray(R.array.arr_format_language_codes));

        // Without a stored choice, the default is the language_code string resource.
        String currentLanguage = preferenceManager.getString(getString(R.string.pref_language),
                getString(R.string.language_code));
        if (currentLanguage != null) {
            int index = formatCodes.indexOf(currentLanguage);
            languageSpinner.setSelection(index);
        }

        return view;
    }
}
