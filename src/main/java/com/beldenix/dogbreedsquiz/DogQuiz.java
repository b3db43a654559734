/*
 * Runs a timed quiz of 20 questions, each showing a breed picture and four name buttons. Breeds
 * are loaded from two parallel resource arrays in onCreate, and the first onResume binds the
 * buttons and calls nuovaDomanda. Each question starts a clock-hand animation whose start callback
 * fills the buttons. Either a touch or the animation's end then reveals the answer and schedules
 * the next question a second later, with the listen flag letting only one of the two act. After
 * the last question the best score is saved to preferences and the activity finishes with
 * RESULT_OK.
 */
package com.beldenix.dogbreedsquiz;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.Collections;
import java.util.LinkedList;
import java.util.Random;

public class DogQuiz extends Activity implements View.OnTouchListener {

    private ImageView logo;
    private ImageView lancetta;
    private LinkedList<Dog> dogs;
    private TextView textViewScore;
    private TextView textViewTotalAnswers; //number of the current question (/1 of 20, /2 of 20 ...)
    private TextView textViewHits;
    private LinkedList<Button> arreyBottoni;
    private Button correctAnswer;
    private Animation.AnimationListener listener;
    private Vibrator vibrator;
    /**
     * Wall-clock time in milliseconds when the current question was shown; onTouch subtracts it to
     * score how fast the answer came.
     */
    private long durata;
    private int total_number_question = 20;
    /**
     * Number of the next question to start; nuovaDomanda increments it after starting each one, so
     * it reaches total_number_question + 1 once the last question is under way.
     */
    private int current_question = 1;
    private long score = 0;
    private int hits = 0;
    /**
     * True only while a question is open for an answer; set in onAnimationStart and cleared by
     * whichever of onTouch or onAnimationEnd acts first.
     */
    private boolean listen = false;
    /**
     * Read from the launching intent; only when true does preExit show the record toast.
     */
    private boolean interstitial_shown = false;
    private SharedPreferences myPref;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        myPref = getSharedPreferences("my_prefs", Context.MODE_PRIVATE);

        //dati
        dogs = new LinkedList<Dog>();
        // Names and icons are read with the same index i, so both arrays must be in the same
        // order; an icon entry that is not a resource gives id 0.
        String[] breeds = getResources().getStringArray(R.array.company);
        TypedArray icons = getResources().obtainTypedArray(R.array.logo);
        for (int i = 0; i < breeds.length; i++)
            dogs.add(new Dog(breeds[i], icons.getResourceId(i, 0), i));
        // The TypedArray must be recycled once the ids have been copied into the Dog objects.
        icons.recycle();
        setContentView(R.layout.activity_logo_quiz);
        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        // Keeps the display from turning off during the quiz, since a question can run its whole
        // clock without any touch.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        //recupero dati da main activity
        Bundle extras = getIntent().getExtras();
        // Without extras, interstitial_shown stays false and no record toast is shown.
        if(extras !=null){
            interstitial_shown = extras.getBoolean("interstitial_shown");
        }
    }

    @Override
    protected void onResume() {

        super.onResume();

        //banner

        //Adview
        AdView adView = this.findViewById(R.id.adView);
        // A new banner request is made on every resume, before the early return below.
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

        // The buttons are bound and the first question started on the first resume only; a later
        // resume leaves the running question, or the pending next one, as it is.
        if (arreyBottoni != null) return;
        arreyBottoni = new LinkedList<Button>();
        arreyBottoni.add(findViewById(R.id.button1));
        arreyBottoni.add(findViewById(R.id.button2));
        arreyBottoni.add(findViewById(R.id.button3));
        arreyBottoni.add(findViewById(R.id.button4));
        logo = findViewById(R.id.imageViewLogo);
        textViewScore = findViewById(R.id.textViewScore);
        textViewTotalAnswers = findViewById(R.id.textViewTotalAnswers);
        textViewHits = findViewById(R.id.textViewCorrect);

        // The same listener serves all four buttons; onTouch tells them apart only by comparing
        // the touched view with correctAnswer.
        for (int i = 0; i < 4; i++) {
            arreyBottoni.get(i).setOnTouchListener(this);
        }

        //imposto la prima domanda
        nuovaDomanda();
    }

    public void nuovaDomanda() {

        // Example: once question 20 has started, current_question is 21, so the next call takes
        // this branch instead of building a question.
        if (current_question == total_number_question + 1) {
            //finito il questionario restituisco tutto al main
            Handler handler = new Handler();
            // The one-second delay keeps the last answer's markers visible before the score is
            // saved and the activity closes.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    //salvo eventuale high score
                    preExit();
                    //restituisco il risultato al main activity
                    onBackPressed();

                }
            }, 1000);

        } else {
            //resetto lo score
            if (current_question == 1) {
                // current_question is 1 only for the first question, so the score is reset once
                // per run of the activity.
                score = 0;
                textViewScore.setText(String.valueOf(score));
            }

            //ordino i cani e i pulsanti a caso
            Collections.shuffle(dogs, new Random(System.nanoTime()));
            Collections.shuffle(arreyBottoni, new Random(System.nanoTime()));

            //aggiono il text view che mi indica il numero di domande
            textViewTotalAnswers.setText("/" + Integer.toString(current_question) + " of " + Integer.toString(total_number_question));

            // A new listener is built for each question: its start callback sets the question up
            // and its end callback handles a timeout.
            listener = new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                    //riabilito i pulsanti

                    for (int i = 0; i < 4; i++) {
                        // Clears the right or wrong markers left on every button by the previous
                        // reveal.
                        arreyBottoni.get(i).setCompoundDrawablesWithIntrinsicBounds(R.drawable.aaatodo, 0, R.drawable.aaatodo, 0);
                    }

                    //mostro e setto il primo numero

                    durata = System.currentTimeMillis();

                    // At least four dogs must remain; the shown dog is removed below, so the list
                    // shrinks by one per question and no breed is asked twice in one run.
                    Dog c = dogs.get(0);
                    logo.setImageDrawable(c.getLogo(DogQuiz.this));
                    arreyBottoni.get(0).setText(c.name);
                    correctAnswer = arreyBottoni.get(0);

                    c = dogs.get(1);
                    arreyBottoni.get(1).setText(c.name);

                    c = dogs.get(2);
                    arreyBottoni.get(2).setText(c.name);

                    c = dogs.get(3);
                    arreyBottoni.get(3).setText(c.name);

                    dogs.remove(0);

                    //attivo onTouch
                    listen = true;

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {

                    //nel caso che non si abbia spinto il pulsante mostro la risposta e aspetto un secondo
                    if (listen) {
                        for (int i = 0; i < 4; i++) {
                            if (arreyBottoni.get(i) == correctAnswer) {
                                arreyBottoni.get(i).setCompoundDrawablesWithIntrinsicBounds(R.drawable.aaatrue, 0, R.drawable.aaatodo, 0);
                            } else {
                                arreyBottoni.get(i).setCompoundDrawablesWithIntrinsicBounds(R.drawable.aaafalse, 0, R.drawable.aaatodo, 0);
                            }
                        }
                        listen = false;
                        // Vibrates for 500 ms, the same signal as a wrong answer.
                        vibrator.vibrate(500);

                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                nuovaDomanda();
                            }
                        }, 1000);
                        //vado alla prossima domanda
                    }

                }
            };

            lancetta = findViewById(R.id.imageViewLancetta);

            Animation animazione = AnimationUtils.loadAnimation(this, R.anim.animazione_clock);
            animazione.setAnimationListener(listener);
            // Keeps the hand at its final position after the animation ends.
            animazione.setFillAfter(true);
            lancetta.startAnimation(animazione);
            // Incremented only after the question starts, so the counter text set above shows the
            // question just started.
            current_question++;
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Only the first touch event on any button while a question is open counts; every later
        // event, including the rest of the same gesture, is ignored until the next question
        // starts.
        if (listen) {
            // listen is cleared before the animation is stopped, so if stopping it reaches
            // onAnimationEnd, that callback finds it false and does not reveal or schedule a
            // second time.
            listen = false;
            lancetta = findViewById(R.id.imageViewLancetta);
            lancetta.clearAnimation();

            //mostro la risposta corretta
            for (int i = 0; i < 4; i++) {
                if (arreyBottoni.get(i) == correctAnswer) {
                    arreyBottoni.get(i).setCompoundDrawablesWithIntrinsicBounds(R.drawable.aaatrue, 0, R.drawable.aaatodo, 0);
                } else {
                    arreyBottoni.get(i).setCompoundDrawablesWithIntrinsicBounds(R.drawable.aaafalse, 0, R.drawable.aaatodo, 0);
                }
            }
            //aggiorno e controllo lo score
            if (v == correctAnswer) {

                // Points depend on speed: elapsed time is floored at 50 ms, then subtracted from
                // 8050. Example: answering after 2000 ms adds 6050; answering within 50 ms adds
                // the maximum of 8000.
                long tempo = Math.max(System.currentTimeMillis() - durata, 50);
                tempo = 8050 - tempo;

                score = score + tempo;
                textViewScore.setText(String.valueOf(score));
                hits++;
                textViewHits.setText(Integer.toString(hits));
            } else vibrator.vibrate(500);

            // The next question waits one second so the revealed markers stay visible.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    nuovaDomanda();
                }
            }, 1000);
        }
        // Returning false leaves the event unconsumed, so the button still gets its normal touch
        // handling.
        return false;
    }

    //save score and check if it is a hs
    private void preExit() {

        // The previous best is 0 when none is stored yet.
        long previous_score = myPref.getLong("score", 0);

        // Because the test is >=, a tie also rewrites the stored score, and a first run always
        // stores its score.
        if (score >= previous_score) {
            if (interstitial_shown) Toast.makeText(getApplicationContext(), getResources().getString(R.string.personal_record), Toast.LENGTH_LONG).show();
            SharedPreferences.Editor editor = myPref.edit();
            // commit writes synchronously, so the score is stored before the activity finishes.
            editor.putLong("score", score).commit();
        }
    }

    @Override
    public void onBackPressed() {
        // Reached both from the back key and at the end of the quiz; the result intent carries no
        // data, only RESULT_OK.
        Intent returnIntent = new Intent();
        setResult(RESULT_OK, returnIntent);
        finish();
    }

}
