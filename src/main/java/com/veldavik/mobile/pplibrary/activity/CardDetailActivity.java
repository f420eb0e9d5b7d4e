/*
 * Screen for one saved card, passed in the activity params under "card". It shows the card's type
 * icon and a description built from name, tail and expiry. When the operator setting
 * use_default_card is on, it also shows a switch to make the card the default. Turning the switch
 * on calls the server to update the default card. The delete button asks for confirmation before
 * calling the delete endpoint, then navigates back on success. Both server calls show a spinner
 * while pending, hide it when done and show the API error on failure.
 */
package com.veldavik.mobile.pplibrary.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.veldavik.mobile.pplibrary.R;
import com.veldavik.mobile.pplibrary.i18n.ToggleSetting;
import com.veldavik.mobile.pplibrary.i18n.ToggleSwitch;
import com.veldavik.mobile.pplibrary.server.PRestService;
import com.veldavik.mobile.pplibrary.utils.PCard;
import com.veldavik.mobile.pplibrary.utils.PDialog;
import com.veldavik.mobile.pplibrary.utils.Router;
import com.veldavik.mobile.pplibrary.utils.Strings;
import com.veldavik.mobile.pplibrary.utils.ViewUtils;
import com.veldavik.mobile.pplibrary.utils.Whitelabel;

import java.util.HashMap;

import org.json.JSONObject;

public class CardDetailActivity extends PActivity {

    private PCard card;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_card_detail);
        setupUI(findViewById(R.id.parent));
        // Runs after setContentView because every step looks up views in this layout.
        initComponents();
    }

    private void initComponents() {
        // Read before the other setup steps, which all use the card.
        card = activityParams.getParcelable("card");
        setCardTypeImage();
        setCardDescription();
        if (Whitelabel.getOperatorSettings().isEnabled("use_default_card")) {
            setMakeDefaultToggle();
        }
    }

    private void setCardTypeImage() {
        final ImageView cardImageView = findViewById(R.id.cdaCardTypeImage);
        cardImageView.setImageResource(PCard.getResourceForCardType(card));
    }

    private void setCardDescription() {
        String cardDescription;
        // A name with non-blank text is used, with the tail added in parentheses unless the name
        // already contains it: name "Work" with tail "1234" gives "Work (1234)", while "Work 1234"
        // is left unchanged. Otherwise a localized placeholder is built from the card type and
        // tail.
        if (card.getCardName() != null && !card.getCardName().trim().equals("")) {
            cardDescription = card.getCardName();
            if (!cardDescription.contains(card.getCardTail())) {
                cardDescription += " (" + card.getCardTail() + ")";
            }
        } else {
            cardDescription = Strings.get(R.string.ph_card_info, card.getCardType(), card.getCardTail());
        }
        // Expiry is always appended as month and year joined by a slash, with no padding added.
        cardDescription += " - " + card.getExpMonth() + "/" + card.getExpYear();
        setViewText(findViewById(R.id.cdaCardDescription), cardDescription);
    }

    private void setMakeDefaultToggle() {
        final ToggleSetting cardDefaultToggleSetting = findViewById(R.id.cdaMakeDefaultToggleSetting);
        final ToggleSwitch makeDefaultSwitch = cardDefaultToggleSetting.getToggleSwitch();
        // Rank "1" marks the current default: the switch is locked on so it cannot be turned off
        // here, while other ranks start off and editable.
        if (card.getCardRank().equals("1")) {
            makeDefaultSwitch.toggle(true);
            makeDefaultSwitch.setInputEnabled(false);
        } else {
            makeDefaultSwitch.toggle(false);
            makeDefaultSwitch.setInputEnabled(true);
        }
        // Only turning the switch on acts; turning it off makes no server call.
        makeDefaultSwitch.setOnToggleCallback(toggleStatus -> {
            if (toggleStatus) {
                showSpinner(Strings.get(R.string.loading));
                PRestService.updateDefaultCard(new HashMap<String, String>() {{
                    put("cardId", card.getId());
                }}, response -> {
                    hideSpinner();
                    // After success the whole setting is disabled, so the new default cannot be
                    // switched off again from this screen.
                    cardDefaultToggleSetting.setInputEnabled(false);
                }, error -> {
                    hideSpinner();
                    // On failure the switch is turned back off so it matches the server state.
                    makeDefaultSwitch.toggle(false);
                    ViewUtils.showApiErrorMessage(error);
                });
            }
        });
        // Visibility is set only on this path, after the switch state and callback are in place.
        setViewVisibility(cardDefaultToggleSetting, true);
    }

    // =============================================================================================
    // >>> CARD DELETION
    // =============================================================================================

    final void deleteCard() {
        showSpinner(Strings.get(R.string.ccd_deleting));
        PRestService.deleteCard(new HashMap<String, String>() {{
            put("cardId", card.getId());
        }}, response -> {
            hideSpinner();
            // Leaves the screen once the server confirms the deletion.
            navigateBack();
        }, error -> {
            hideSpinner();
            ViewUtils.showApiErrorMessage(error);
        });
    }

    // =============================================================================================
    // >>> EVENTS
    // =============================================================================================

    public void onDeleteButtonClick(View view) {
        // deleteCard runs only when the user confirms, and null is passed for the cancel action.
        PDialog dialog = new PDialog(this, Strings.get(R.string.ccd_delete), Strings.get(R.string.ccd_deleteConfirmation), this::deleteCard, null);
        dialog.setPositiveButtonText(Strings.get(R.string.yes));
        dialog.setNegativeButtonText(Strings.get(R.string.no));
        dialog.show();
    }

    public void onPrivacyClick(View view) {
        Router.go(PrivacyActivity.class);
    }

}
