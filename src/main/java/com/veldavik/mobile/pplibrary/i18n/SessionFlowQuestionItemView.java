package com.veldavik.mobile.pplibrary.i18n;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.veldavik.mobile.pplibrary.R;

/**
 * Session flow question item that contains a question and an answer.
 */
public class SessionFlowQuestionItemView extends LinearLayout {

    // View references
    private PPTextView questionTextView;
    /**
     * The layout must contain an EditText with id answer. All answer methods dereference it.
     */
    private EditText answerEditText;

    // Current question item data
    private String questionLabel;

    public SessionFlowQuestionItemView(final Context context) {
        super(context);
        build();
    }

    public SessionFlowQuestionItemView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        build();
    }

    public SessionFlowQuestionItemView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        build();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public SessionFlowQuestionItemView(final Context context, final AttributeSet attrs, final int defStyleAttr, final int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        build();
    }

    /**
     * Build this item view.
     */
    private void build() {
        // Inflates with this layout as the parent, so the inflated children are attached directly
        // to it.
        LayoutInflater.from(getContext()).inflate(R.layout.session_flow_question_item, this);

        // The layout must contain a PPTextView with id question, or this cast throws. A missing id
        // leaves the field null, and the accessors below then fail.
        questionTextView = (PPTextView) findViewById(R.id.question);
        answerEditText = (EditText) findViewById(R.id.answer);
    }

    /**
     * Get the question text displayed in this item view.
     *
     * @return the question text displayed in this item view
     */
    public String getQuestionText() {
        // Returns the displayed text, which is independent of the label.
        return questionTextView.getText().toString();
    }

    /**
     * Set the question text of this item view.
     *
     * @param question the item view's question
     */
    public void setQuestionText(final String question) {
        questionTextView.setText(question);
    }

    /**
     * Get the question label for this item view.
     *
     * @return the question label
     */
    public String getQuestionLabel() {
        return questionLabel;
    }

    /**
     * Set the question label of this item view.
     *
     * @param label a question label
     */
    public void setQuestionLabel(final String label) {
        // Kept apart from the displayed question text. It is null until set.
        questionLabel = label;
    }

    /**
     * Get the trimmed answer.
     *
     * @return the trimmed answer
     */
    public String getAnswer() {
        // For example, "  abc " becomes "abc". Whitespace-only input gives an empty string.
        return answerEditText.getText().toString().trim();
    }

    /**
     * Set the keyboard edit action for the answer edit text.
     *
     * @param imeOption IME option constant
     */
    public void setEditAction(final int imeOption) {
        // Takes an EditorInfo IME constant. Use setEditActionListener to handle the resulting
        // action.
        answerEditText.setImeOptions(imeOption);
    }

    /**
     * Set the edit action listener for the answer edit text.
     *
     * @param listener listener
     */
    public void setEditActionListener(final TextView.OnEditorActionListener listener) {
        answerEditText.setOnEditorActionListener(listener);
    }
}
