/*
 * Activity that shows a SmartChoice script as a message, a two-column table of buttons, and a
 * progress view that replaces both. It finds the SmartChoice by the "smartChoiceId" string from
 * saved state or the launching intent, runs it on every resume and detaches it on pause so late
 * callbacks see no wizard. The public message, button and progress methods let other code change
 * the screen, and the back key always leaves through an exit choice.
 */
package com.solmevo.smartchoice;

import android.app.Activity;
import android.os.Bundle;
import android.text.util.Linkify;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.solmevo.crystaltv.Playlist;
import com.solmevo.video.R;
import com.evnezo.crashreporter.MemLog;

import java.util.List;

public class Wizard extends Activity
{

    private TextView message;
    private TableLayout buttonsContainer;
    private View progress;
    private View messageContainer;
    private LinearLayout background;
    /**
     * Null when no id was given or the lookup failed; onResume and the back key check for this.
     */
    SmartChoice smartChoice;

    @Override
    protected void onCreate(Bundle savedState)
    {
        super.onCreate(savedState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.wizard);
        message = (TextView) findViewById(R.id.wizMessage);
        buttonsContainer = (TableLayout) findViewById(R.id.wizButtonsContainer);
        progress = findViewById(R.id.wizProgress);
        messageContainer = findViewById(R.id.wizMessageContainer);
        background = (LinearLayout) findViewById(R.id.wizBackground);
        MemLog.d("ctv", "Wizard started");
        String smartChoiceId = null;
        // After recreation the saved id takes precedence over the intent extra.
        if (savedState != null)
        {
            smartChoiceId = savedState.getString("smartChoiceId");
        }
        else
        {
            smartChoiceId = getIntent().getStringExtra("smartChoiceId");
        }
        if (smartChoiceId == null)
        {
            MemLog.e("ctv", "Wizard: onCreate(): Null smartchoice id");
            Toast.makeText(this, "Give me a choice!", Toast.LENGTH_SHORT).show();
            finish();
        }
        else
        {
            MemLog.d("ctv", "Wizard: onCreate(): Requested smartchoice id " + smartChoiceId);
            // The id is the script's package attribute, the same value onSaveInstanceState stores.
            smartChoice = Playlist.getSharedInstance().getSmartChoiseById(smartChoiceId);
            if (smartChoice == null)
            {
                MemLog.e("ctv", "Wizard: onCreate(): Null smartchoice");
                Toast.makeText(this, "Choice parsing error", Toast.LENGTH_SHORT).show();
                finish();
            }
        }
    }

    @Override
    protected void onResume()
    {
        // Runs on every resume, so returning from another activity, such as a URL viewer, runs the
        // script again from its current choice.
        super.onResume();
        if (smartChoice == null)
        {
            MemLog.e("ctv", "Wizard: onResume(): Null smartchoice");
            Toast.makeText(this, "Choice parsing error", Toast.LENGTH_SHORT).show();
            finish();
        }
        else
        {
            smartChoice.runInWizard(this);
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Detaching lets SmartChoice callbacks that arrive while paused skip UI work.
        if (smartChoice != null)
            smartChoice.setWizard(null);
    }

    public void setMessage(String text)
    {
        message.setText(text);
        // Linkify makes web URLs, e-mail addresses and map addresses in the message clickable.
        Linkify.addLinks(message, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.MAP_ADDRESSES);
    }

    public void removeButons()
    {
        buttonsContainer.removeAllViews();
    }

    /**
     * Inflating with the target as parent but without attaching gives the button matching layout
     * parameters; the caller adds it to the row.
     */
    protected android.widget.Button createButton(LinearLayout target, final Button button)
    {
        android.widget.Button btn = (android.widget.Button) getLayoutInflater().inflate(R.layout.choice_button, target, false);
        btn.setText(button.getLocalizedMessage());
        btn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                button.runInWizard(Wizard.this);
            }
        });
        return btn;
    }

    /**
     * Buttons fill rows of two. A button with align ALIGN_RIGHT is placed in column 1, the right-hand
     * column.
     */
    public void addButtons(List<Button> buttons)
    {
        TableRow tr = null;
        // With three buttons, indexes 0 and 1 share the first row and index 2 starts a second row;
        // index 0 always creates a row, so tr is set from then on.
        for (int btnIndex = 0; btnIndex < buttons.size(); btnIndex++)
        {
            Button button = buttons.get(btnIndex);
            // two buttons per row
            if (btnIndex % 2 == 0)
            {
                tr = new TableRow(this);
                buttonsContainer.addView(tr, new TableLayout.LayoutParams());
            }
            if (tr != null)
            {
                if (button.align == Button.ALIGN_RIGHT)
                {
                    tr
                            .addView(createButton(tr, buttons.get(btnIndex)),
                                    new TableRow.LayoutParams(1));
                }
                else
                {
                    tr.addView(createButton(tr, buttons.get(btnIndex)),
                            new TableRow.LayoutParams());
                }
            }
        }
        // Stretching makes both columns share the row width, so a single button in a row does not
        // fill the whole row.
        buttonsContainer.setStretchAllColumns(true);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        // Stores the package name as the id, which onCreate resolves through the playlist after
        // recreation.
        outState.putString("smartChoiceId", smartChoice.pkg);
    }

    public void showProgress()
    {
        // Posting to the UI thread lets callers run on any thread.
        this.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                messageContainer.setVisibility(View.GONE);
                buttonsContainer.setVisibility(View.GONE);
                progress.setVisibility(View.VISIBLE);
                background.setGravity(Gravity.CENTER);
            }
        });
    }

    public void hideProgress()
    {
        this.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                messageContainer.setVisibility(View.VISIBLE);
                buttonsContainer.setVisibility(View.VISIBLE);
                progress.setVisibility(View.GONE);
                // Top gravity restores the normal layout that showProgress replaced with centring.
                background.setGravity(Gravity.TOP);
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Back is always consumed, so the activity never closes without running an exit choice,
        // which saves persistent variables first.
        switch (keyCode)
        {
        case KeyEvent.KEYCODE_BACK:
        {
            if (this.smartChoice != null) {
                if (smartChoice.shouldExitOnBack()){
                    this.smartChoice.getChoiceByName("exit-quit").runInWizard(this);
                }
                else
                {
                    this.smartChoice.getChoiceByName("exit-cancel").runInWizard(this);
                }
            }
            return true;
        }
        default:
        {
            return super.onKeyDown(keyCode, event);
        }
        }
    }
}
