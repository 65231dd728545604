/*
 * Lets the user report a bank payment. onCreate fills a bank spinner from the API on a background
 * task, prefills the date and time fields with the current moment, and sets up picker dialogs that
 * overwrite them. buttonClick then calls submitPayment, which sends amount, date, time and the
 * chosen bank with the session id and keeps the last "result" from the reply. On "ok" it toasts
 * and finishes; otherwise it shows that result in the error text. attachBaseContext adds the font
 * wrapper and a stored screen density, and the calendar field carries the last picked date from
 * one date dialog to the next.
 */
package com.melvizo.tvapp;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.uplay.v3.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class AccountPayBank extends Activity {

    Button submitButton;
    EditText dateInput, timeInput, amountInput;
    TextView errorText;
    /**
     * Its items are BankItem objects, so the selected item's toString, the bank's label, is what
     * submitPayment sends.
     */
    Spinner bankSpinner;
    /**
     * This list is static, so it outlives one instance of the screen. Each onCreate empties it
     * before the fetched banks are added, so the spinner shows each bank once.
     */
    static ArrayList<BankItem> banks = new ArrayList<>();
    /**
     * Holds the date last chosen in the date dialog; it starts at the moment the screen is
     * created, so the first dialog opens on today.
     */
    final Calendar calendar = Calendar.getInstance();


    /**
     * Does nothing unless the launching intent has "mode" set to "b" and a bank is selected. A
     * missing extra throws here, because equals is called on the result of getStringExtra.
     */
    private void submitPayment() {
        // The spinner has no selection until the bank list task has set its adapter, or when the
        // reply held no banks, so pressing the button early sends nothing.
        if ( getIntent().getStringExtra("mode").equals("b") && bankSpinner.getSelectedItem() != null) {
            // Each typed value goes through Uri.encode, so the slashes of a "dd/MM/yy" date become
            // "%2F" and a stray "&" in the amount cannot start a new parameter.
            final String url = getResources().getString(R.string.api_url) + "user/payment/bank/submit//?user_loggedsession=" + HomeActivity.sessionId + "&amount=" + Uri.encode(amountInput.getText().toString()) + "&date=" + Uri.encode(dateInput.getText().toString()) + "&time=" + Uri.encode(timeInput.getText().toString()) + "&bank=" + Uri.encode(bankSpinner.getSelectedItem().toString());

            // the query carries the session, so only the endpoint is logged
            Log.e("xmlurl", url.substring(0, url.indexOf('?')));
            // A one-slot array lets doInBackground write a value that onPostExecute reads later,
            // since the anonymous class cannot reassign a captured local.
            final String[] results = new String[1];

            // doInBackground runs on a worker thread and makes the network call; onPostExecute
            // runs on the main thread, so only it touches the views.
            AsyncTask task = new AsyncTask() {
                @Override
                protected Object doInBackground(Object[] objects) {
                    XmlApiClient client = new XmlApiClient();
                    String xml = client.fetchXml(url);
                    Document doc = null;
                    try {
                        // A DOMException is swallowed and leaves doc null, so results[0] stays
                        // null.
                        doc = client.parseXml(xml);
                    } catch (DOMException e) {
                    }
                    if (doc != null) {
                        NodeList data = doc.getElementsByTagName("data");
                        // Each "data" element overwrites results[0], so the last one wins; with
                        // none it stays null.
                        for (int k = 0; k < data.getLength(); k++) {
                            Map<String, String> datafrm = new HashMap<String, String>();
                            Element e = (Element) data.item(k);
                            results[0] = client.getValue(e, "result");
                           
                        }
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Object o) {
                    super.onPostExecute(o);
                    // The constant-first equals handles a null result, which then takes the error
                    // branch like any other reply.
                    if ("ok".equals(results[0])) {
                        errorText.setVisibility(View.INVISIBLE);
                        Toast.makeText(getApplicationContext(), "Your Account has Been updated", Toast.LENGTH_LONG).show();
                        // Success closes this screen; on failure it stays open so the fields can
                        // be corrected and sent again.
                        finish();
                    } else {
                        errorText.setText(results[0]);
                        errorText.setVisibility(View.VISIBLE);
                    }
                }
            };
            // The thread-pool executor lets this request run alongside other tasks instead of
            // queueing behind them on the serial default.
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this);
        }
    }

    /**
     * Focus switches the background between the accent colour and the dark background; alpha is
     * reset to 1 either way.
     */
    private void styleButtonFocus(View v, boolean hasFocus) {
        if (hasFocus)
            submitButton.setBackgroundResource(R.color.accent_material_dark_1);
        else {
            submitButton.setBackgroundColor(getResources().getColor(android.R.color.background_dark));
        }
        submitButton.setAlpha(1);
    }


    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));

        // Copies the current configuration so that only densityDpi changes; the "screen_scale"
        // preference supplies it, 240 when unset.
        Configuration overrideConfiguration = new Configuration(newBase.getResources().getConfiguration());
        overrideConfiguration.densityDpi = getSharedPreferences("ihdfiveUserInfo", Context.MODE_PRIVATE).getInt("screen_scale", 240);
        // The override must be applied before the activity's resources are first used, which is
        // why it runs here and not in onCreate; getSharedPreferences works only once
        // super.attachBaseContext has set the base context.
        applyOverrideConfiguration(overrideConfiguration);
    }

    /**
     * Public and taking a View, the shape a click handler needs; it only forwards to
     * submitPayment.
     */
    public void buttonClick(View v) {
        submitPayment();
    }




    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Sets the global default font before setContentView, so the views inflated next pick it
        // up; the file name comes from the "font" string resource under "fonts/".
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/" + getResources().getString(R.string.font))
                .setFontAttrId(R.attr.fontPath)
                .build());
        setContentView(R.layout.activity_account_pay_bank);
        errorText = findViewById(R.id.txtErr);
        dateInput = findViewById(R.id.editText1);
        timeInput = findViewById(R.id.editText2);
        amountInput = findViewById(R.id.editText3);
        submitButton = findViewById(R.id.button2);
        bankSpinner =  findViewById(R.id.bankSpinner) ;


        // Fetches the bank list on a worker thread and appends the text of each "bank" element to
        // the static list; onPostExecute then hands that list to the spinner on the main thread.
        AsyncTask bankListTask = new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] objects) {
                XmlApiClient client = new XmlApiClient();
                String xml = client.fetchXml(getResources().getString(R.string.api_url) + "user/payment/bank/lists" );
                Log.e("bankxml",xml);
                Document doc = null;
                try {
                    doc = client.parseXml(xml);
                } catch (DOMException e) {
                }
                if (doc != null) {
                    NodeList bankNodes = doc.getElementsByTagName("bank");
                    Log.e("banksize","x"+bankNodes.getLength());
                    for (int k = 0; k < bankNodes.getLength(); k++) {
                        Element bank = (Element) bankNodes.item(k);
                        Log.e("bankitem",client.text(bank));
                        banks.add(new BankItem(client.text(bank)));
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Object o) {
                super.onPostExecute(o);
                // ArrayAdapter displays each item's toString, which for BankItem is its label.
                ArrayAdapter adapter = new ArrayAdapter(getApplicationContext(), android.R.layout.simple_spinner_dropdown_item, banks);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                bankSpinner.setAdapter(adapter);
            }
        };
        // Clearing before execute ensures the list is empty when the task starts appending, so a
        // new instance does not show the previous instance's banks again.
        banks.clear();
        // Plain execute uses the default serial executor, unlike the submit request.
        bankListTask.execute();


        submitButton.setOnFocusChangeListener((View v, boolean hasFocus) ->
                        styleButtonFocus(v, hasFocus)
        );
        // Locale.US keeps the digits ASCII whatever the device locale; "HH:mm" is 24-hour, so
        // twenty-five past nine in the evening reads "21:25".
        SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.US);
        String currentTime = timeFormat.format(Calendar.getInstance().getTime());
        timeInput.setText(currentTime);

        // The same two-digit day, month and year pattern that setDate writes, so both sources fill
        // the field alike.
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yy", Locale.US);
        String currentDate = dateFormat.format(Calendar.getInstance().getTime());
        dateInput.setText(currentDate);

        // Adapts the dialog callback to setDate, which updates the shared calendar and the field.
        DatePickerDialog.OnDateSetListener date = (view, year, monthOfYear, dayOfMonth) -> setDate(view, year, monthOfYear, dayOfMonth);
        dateInput.setOnClickListener((view) -> showDatePicker(date, view));

        // Hour and minute are read once, when onCreate builds this listener, so every time dialog
        // opens at that moment rather than at the last picked time.
        timeInput.setOnClickListener(new View.OnClickListener() {
            final Calendar c = Calendar.getInstance();
            int mHour = c.get(Calendar.HOUR_OF_DAY);
            int mMinute = c.get(Calendar.MINUTE);

            @Override
            public void onClick(View v) {
                // The final true selects the 24-hour dialog, matching the "HH:mm" prefill.
                TimePickerDialog timePickerDialog = new TimePickerDialog(AccountPayBank.this,
                        (view, hourOfDay, minute) -> updateTime(view, hourOfDay, minute), mHour, mMinute, true);
                timePickerDialog.show();
            }

            private void updateTime(TimePicker view, int hourOfDay, int minute) {
                view.setCurrentHour(c.get(Calendar.HOUR_OF_DAY));
                view.setCurrentHour(c.get(Calendar.MINUTE));
                // padTwoDigits keeps the field in the prefill's shape: hour 9, minute 5 gives
                // "09:05".
                timeInput.setText(padTwoDigits(hourOfDay) + ":" + padTwoDigits(minute));
            }


        });

    }

    /**
     * Opens on the calendar field's date, which is today until setDate has stored a pick.
     */
    private void showDatePicker(DatePickerDialog.OnDateSetListener date, View view) {
        new DatePickerDialog(AccountPayBank.this, date, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
    }

    /**
     * Writes the pick into the shared calendar so the next dialog reopens on it; monthOfYear is
     * zero-based, as Calendar.MONTH expects, so it goes in unchanged.
     */
    private void setDate(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        calendar.set(Calendar.DATE, dayOfMonth);
        calendar.set(Calendar.MONTH, monthOfYear);
        calendar.set(Calendar.YEAR, year);
        String myFormat = "dd/MM/yy";
        SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.US);
        dateInput.setText(sdf.format(calendar.getTime()));
    }

    /**
     * Prefixes a zero below 10: 7 gives "07", 12 stays "12".
     */
    private static String padTwoDigits(int value) {
        return value >= 10 ? String.valueOf(value) : "0" + String.valueOf(value);
    }


    /**
     * Wraps a bank's text so the adapter and submitPayment both reach its label through toString.
     */
    private class BankItem {

        private String label;

        public BankItem(String label) {
            this.label = label;
        }


        @Override
        public String toString() {
            return label;
        }
    }

}
