/*
 * Creates a family account from a name, an email and a wallet chosen on another screen. The wallet
 * button passes the typed name and email to ZoneCashAccountListActivity. init reads the wallet
 * JSON, the card type and those same values from the intent extras under the same keys.
 * onCreateFamilyBtnClick validates the fields in order; then createFamily makes the REST call on a
 * worker thread. parseCreateFamilyResponse hops back to the UI thread to dismiss the progress
 * dialog and show the result. After the success alert, the user is sent to
 * FamilyAccountSelectActivity.
 */
package com.veldavik.mobile.pplibrary.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ScaleDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.veldavik.mobile.pplibrary.R;
import com.veldavik.mobile.pplibrary.server.PResponse;
import com.veldavik.mobile.pplibrary.server.PRestService;
import com.veldavik.mobile.pplibrary.utils.AppData;
import com.veldavik.mobile.pplibrary.utils.Strings;
import com.veldavik.mobile.pplibrary.utils.ViewUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class FamilyAccountCreateActivity extends PActivity
{
    private EditText nameBox, emailBox;
    /**
     * Set in init only when the intent carries a wallet extra; account creation is refused while
     * it is false.
     */
    private boolean walletAdded = false;
    /**
     * The wallet as a JSON string taken from the intent; createFamily parses it again to read its
     * id.
     */
    private String walletData;
    /**
     * Card brand name from the intent, compared case-insensitively to pick the wallet button icon.
     */
    private String cardType;
    private ProgressDialog processDialog;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_family_create);

        setupUI(findViewById(R.id.parent));

        init();
    }

    private void init()
    {
        nameBox = findViewById(R.id.createFamilyNameTextBox);
        emailBox = findViewById(R.id.createFamilyEmailTextBox);
        processDialog = ViewUtils.createProgressDialog(this, Strings.get(R.string.pfw_saving));

        if (AppData.has("EMAIL_ADDRESS"))
        {
            // The stored email is only a default; a familyEmail extra read below overwrites it.
            emailBox.setText(AppData.getString("EMAIL_ADDRESS"));
        }

        // check bundle from the intent
        Bundle bundle = getIntent().getExtras();

        if (bundle != null)
        {
            if (bundle.containsKey("cardType"))
            {
                // set the type of card
                cardType = bundle.getString("cardType");
            }

            if (bundle.containsKey("wallet"))
            {
                // family wallet object
                walletAdded = true;
                walletData = bundle.getString("wallet");

                try
                {
                    // A malformed wallet string leaves the button as it was, and the exception is
                    // only logged.
                    setWalletText(new JSONObject(walletData));
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }

            if (bundle.containsKey("familyName"))
            {
                nameBox.setText(bundle.getString("familyName"));
            }

            if (bundle.containsKey("familyEmail"))
            {
                emailBox.setText(bundle.getString("familyEmail"));
            }
        }
    }

    private void setWalletText(final JSONObject wallet)
    {
        Button walletButton = findViewById(R.id.createFamilyWalletAddBtn);

        try
        {
            // The button label is the wallet's offer name from wallet.offer.name; a missing key
            // jumps to the catch before the icon is touched.
            walletButton.setText(wallet.getJSONObject("offer").getString("name"));

            if (cardType == null)
            {
                walletButton.setCompoundDrawables(null,null,null,null);
            }
            else
            {
                // Lower-casing lets "Visa" or "VISA" match the cases below; null or any brand not
                // listed clears the left icon.
                switch (cardType.toLowerCase())
                {
                    case "mastercard":
                        Drawable makendraw = getResources().getDrawable(R.drawable.card_mastercard);
                        if(makendraw!=null)
                        {
                            // Bounds of half the intrinsic size set the drawn size, so a 64x40
                            // icon is drawn at 32x20. ScaleDrawable.getDrawable hands back this
                            // same wrapped drawable, so these bounds are what the button uses.
                            makendraw.setBounds(0, 0,(int)(makendraw.getIntrinsicWidth()*0.5),(int)(makendraw.getIntrinsicHeight()*0.5));
                            Drawable mastercardScaled = new ScaleDrawable(makendraw, 0, makendraw.getIntrinsicWidth(), makendraw.getIntrinsicHeight()).getDrawable();
                            walletButton.setCompoundDrawables(mastercardScaled,null,null,null);
                        }
                        break;
                    case "visa":
                        Drawable drawvisa = getResources().getDrawable(R.drawable.card_visa);
                        if(drawvisa!=null)
                        {
                            drawvisa.setBounds(0, 0,(int)(drawvisa.getIntrinsicWidth()*0.5),(int)(drawvisa.getIntrinsicHeight()*0.5));
                            Drawable visaScaled = new ScaleDrawable(drawvisa, 0, drawvisa.getIntrinsicWidth(), drawvisa.getIntrinsicHeight()).getDrawable();
                            walletButton.setCompoundDrawables(visaScaled,null,null,null);
                        }
                        break;
                    case "americanexpress":

                        Drawable amexdraw = getResources().getDrawable(R.drawable.card_amex);
                        if(amexdraw!=null)
                        {
                            amexdraw.setBounds(0, 0,(int)(amexdraw.getIntrinsicWidth()*0.5),(int)(amexdraw.getIntrinsicHeight()*0.5));
                            Drawable amexScaled = new ScaleDrawable(amexdraw, 0, amexdraw.getIntrinsicWidth(), amexdraw.getIntrinsicHeight()).getDrawable();
                            walletButton.setCompoundDrawables(amexScaled,null,null,null);
                        }
                        break;
                    default:
                        walletButton.setCompoundDrawables(null,null,null,null);
                        break;

                }
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

    }

    private void selectFamilyWallet()
    {
        String groupNameText = nameBox.getText().toString();
        String groupEmailText = emailBox.getText().toString();

        // The typed name and email travel with familyFlow to the wallet picker. init reads them
        // back under the same keys.
        Intent i = new Intent(FamilyAccountCreateActivity.this, ZoneCashAccountListActivity.class);
        i.putExtra("familyFlow", true);
        i.putExtra("familyName", groupNameText);
        i.putExtra("familyEmail", groupEmailText);

        startActivity(i);
    }

    public void onAddWalletBtnClick(View v)
    {
        selectFamilyWallet();
    }

    /**
     * Only checks that the name is non-empty, so a name made only of spaces passes.
     */
    private boolean checkFamilyName(String familyName)
    {
        // just check if family name is setup by the user rather than checking if it exists in the backend or not
        return (familyName.length() > 0);
    }

    private boolean checkFamilyEmail(String email)
    {
        final String emailPattern = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";
        Pattern pattern = Pattern.compile(emailPattern);
        Matcher matcher = pattern.matcher(email);

        return matcher.matches();
    }

    private void createFamily()
    {
        // The progress dialog is shown on the UI thread before the worker starts, and it is
        // dismissed only in parseCreateFamilyResponse.
        processDialog.show();

        // createFamilyAccount returns its PResponse directly, so this blocking call runs on its
        // own thread rather than the main thread.
        new Thread(() -> {
            try
            {
                final String familyName = nameBox.getText().toString();
                // The wallet id comes from parsing walletData again; a JSON error here is logged
                // and no response handling follows.
                final JSONObject wallet = new JSONObject(walletData);
                final String walletId = wallet.getString("id");
                final EditText emailTextBox = findViewById(R.id.createFamilyEmailTextBox);
                final String familyEmail = emailTextBox.getText().toString();
                PResponse result = PRestService.createFamilyAccount(familyName, walletId, familyEmail);

                parseCreateFamilyResponse(result);
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }

        }).start();
    }

    private void parseCreateFamilyResponse(PResponse result)
    {
        // The result arrives on the worker thread, so dismissing the dialog and showing alerts is
        // posted to the UI thread.
        runOnUiThread(() -> {
            try
            {
                // Any exception from dismissing is swallowed, so the response below is still
                // handled.
                if (processDialog != null && processDialog.isShowing())
                {
                    processDialog.dismiss();
                }
            }
            catch (final Exception e)
            {
                // Nothing to do
            }

            JSONObject response = result.response;
            // A null response body gets the generic API error.
            if (response == null)
            {
                ViewUtils.showApiErrorMessage();
                return;
            }
            try
            {
                // A status of 200 inside the JSON body means success. Any other status shows the
                // API error, with the duplicate-name title and message passed along.
                if (response.getInt("status") == 200)
                {
                    ViewUtils.alert(FamilyAccountCreateActivity.this,
                            Strings.get(R.string.fac_account_created_title),
                            Strings.get(R.string.fac_account_created_message),
                            () -> {
                        navigateBack();
                    });
                }
                else
                {
                    ViewUtils.showApiErrorMessage(response,
                            Strings.get(R.string.fac_invalid_group_name_duplicate_title),
                            Strings.get(R.string.fac_invalid_group_name_duplicate_message));
                }
            }
            catch (JSONException e)
            {
                // A body without a readable integer status also ends in the generic error.
                e.printStackTrace();
                ViewUtils.showApiErrorMessage();
            }
        });
    }

    public void onCreateFamilyBtnClick(View v)
    {
        boolean validFamilyName = checkFamilyName(nameBox.getText().toString());
        String familyEmail = emailBox.getText().toString();
        boolean validEmail = checkFamilyEmail(familyEmail);

        // Checks run in a fixed order and stop at the first failure: blank name, blank email,
        // malformed email, then no wallet. validEmail is computed up front but used only after the
        // blank check, so an empty email shows the blank message rather than the format one.
        if (!validFamilyName)
        {
            ViewUtils.alert(this,
                    Strings.get(R.string.fac_invalid_group_name_title),
                    Strings.get(R.string.fac_invalid_group_name_blank_message));

            return;
        }

        if (familyEmail.length() == 0)
        {
            ViewUtils.alert(this,
                    Strings.get(R.string.fac_invalid_email_title),
                    Strings.get(R.string.fac_invalid_email_blank_message));

            return;
        }

        if (!validEmail)
        {
            ViewUtils.alert(this,
                    Strings.get(R.string.fac_invalid_email_title),
                    Strings.get(R.string.fac_invalid_email_message));

            return;
        }

        if (!walletAdded)
        {
            ViewUtils.alert(this,
                    Strings.get(R.string.fac_invalid_funding_source_title),
                    Strings.get(R.string.fac_invalid_funding_source_message));

            return;
        }

        createFamily();
    }

    @Override
    public void navigateBack()
    {
        // Back always opens the family account selection screen and closes this one, instead of
        // returning to whatever screen came before.
        Intent i = new Intent(this, FamilyAccountSelectActivity.class);
        startActivity(i);
        finish();
    }
}
