/*
 * Shows the current zone's session questions as input rows and stores the answers in Session. init
 * reads the questions from Session.getZone(), displayQuestions builds one row per entry, and the
 * last row's Done key hides the keyboard. The next button runs checkAnswers: if every answer is
 * filled it saves them, sets the result and finishes, otherwise a dialog reports the bad input.
 * Going back cancels the quote of the parker entry named in the activity parameters.
 */
package com.veldavik.mobile.pplibrary.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.veldavik.mobile.pplibrary.R;
import com.veldavik.mobile.pplibrary.i18n.PPButton;
import com.veldavik.mobile.pplibrary.i18n.SessionFlowQuestionItemView;
import com.veldavik.mobile.pplibrary.utils.PDialog;
import com.veldavik.mobile.pplibrary.utils.ParkingSessionUtils;
import com.veldavik.mobile.pplibrary.utils.Session;
import com.veldavik.mobile.pplibrary.utils.SessionHelper;
import com.veldavik.mobile.pplibrary.utils.Strings;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SessionFlowQuestionsActivity extends PActivity {
    private PPButton nextButton;
    /**
     * Rows are kept in question order; checkAnswers and lastQuestionItem rely on it.
     */
    private ArrayList<SessionFlowQuestionItemView> questionItems = new ArrayList<>();
    private LinearLayout container;
    private ScrollView scrollContainer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_session_flow_questions);
        View mainContainer = this.findViewById(R.id.parent);
        setupUI(mainContainer);
        init();
    }

    private void init() {
        scrollContainer =
                (ScrollView) findViewById(R.id.session_questions_scroll_container);
        container = (LinearLayout) this.findViewById(R.id.session_questions);
        nextButton = (PPButton) this.findViewById(R.id.next_button);

        // display the zone questions
        JSONArray questions = Session.getZone().getSessionQuestions();
        displayQuestions(questions);

        // Needs at least one row: lastQuestionItem reads index size - 1, so with no questions, or
        // none parsed, this throws IndexOutOfBoundsException.
        lastQuestionItem().setEditAction(EditorInfo.IME_ACTION_DONE);
        lastQuestionItem().setEditActionListener((v,actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                // Posted to the scroll view so the keyboard is hidden and the list scrolled to its
                // bottom after the current editor event is handled.
                scrollContainer.post(() -> {
                    InputMethodManager imm =
                            (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(container.getWindowToken(), 0);

                    scrollContainer.fullScroll(ScrollView.FOCUS_DOWN);
                });
            }

            // Returns true for every action, not only Done, so each one counts as handled.
            return true;
        });
    }

    private void displayQuestions(JSONArray questions) {
        for (int i = 0; i < questions.length(); ++i) {
            try {
                JSONObject obj = questions.getJSONObject(i);
                SessionFlowQuestionItemView questionView =
                        new SessionFlowQuestionItemView(this);
                questionView.setQuestionText(obj.getString("question"));
                questionView.setQuestionLabel(obj.getString("label"));
                questionItems.add(questionView);
                // Inserting at the button's current index keeps rows in array order above the
                // button: with the button at 0, the first row goes to 0 and the button moves to 1.
                container.addView(questionView, container.indexOfChild(nextButton));
            }
            catch (JSONException ex) {
                ex.printStackTrace();
            }
        }
    }

    private boolean checkAnswers() {
        JSONObject answers = new JSONObject();
        for (SessionFlowQuestionItemView questionItem : questionItems) {
            String answer = questionItem.getAnswer();

            // The first empty answer stops the check before Session is updated, so no answers are
            // saved.
            if (answer.isEmpty())
                return false;

            String label = questionItem.getQuestionLabel();
            try {
                // Answers are keyed by label, so two questions with the same label keep only the
                // later answer.
                answers.put(label, answer);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        Session.setSessionFlowQuestionAnswers(answers);
        return true;
    }

    private SessionFlowQuestionItemView lastQuestionItem() {
        return questionItems.get(questionItems.size() - 1);
    }

    public void onNextButtonClick(View v) {
        if (checkAnswers()) {
            setResult(SessionHelper.SESSION_FLOW_QUESTIONS, new Intent());
            finish();
        }
        else {
            PDialog dialog = new PDialog(this, Strings.get("sfq_invalid_inputs_error_title"),
                    Strings.get("sfq_invalid_inputs_error_message"), null);
            dialog.show();
        }
    }

    @Override
    public void navigateBack() {
        // The entry id comes from activityParams, defaulting to 0 when absent.
        ParkingSessionUtils.cancelQuote(ParkingSessionUtils.getSessionById(activityParams.getInt("parkerentryid", 0)));
    }
}
