/*
 * Checks a pseudo against the Chess_login MongoDB collection and turns the answer into sign-in
 * dialogs. checkLogin sends "pseudo:mode" to SendLoginJob. Its background lookup copies a matching
 * account into shared fields. On the UI thread it then offers to claim an unknown pseudo, asks for
 * the code when the pseudo exists in "init" mode, or saves the account to preferences and
 * continues. Claiming commits preferences before SendInsertLoginJob starts, because that job reads
 * the login back to build the new document. The static conf and main come from the constructor,
 * which must run before any job or static helper.
 */
package com.zenvitix.chess;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.iid.FirebaseInstanceId;
import com.mongodb.BasicDBObjectBuilder;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;
import com.mongodb.MongoTimeoutException;
import com.mongodb.QueryBuilder;

import java.security.SecureRandom;

import org.json.JSONException;
import org.json.JSONObject;

public class Login {
    /**
     * Filled by selectLoginDB from the matched account document and read later by the UI-thread
     * callbacks. They keep whatever an earlier lookup stored until a new match overwrites them.
     */
    private String codePin;
    private String score;
    private String profil;
    private String token;
    private String level;
    private String indicateurSuccess;

    /**
     * Static, so every Login shares them: each constructor call replaces both, and the static
     * helpers getTokenFirebase and createDBLogin use whichever instance was built last.
     */
    private static Config conf;
    private static MainActivity main;

    public Login(MainActivity m) {
        main = m;
        conf = new Config(main);
        // Loaded before any job starts; later calls such as getParam("apk.build") run on this
        // Config.
        conf.ReadProperties(main.getApplicationContext());       
    }
    
    /**
     * Both values travel as one string because the AsyncTask takes String parameters; for pseudo
     * "max" and mode "init" the job receives "max:init". The call returns at once, and results
     * arrive through the dialogs raised in onPostExecute.
     */
    public void checkLogin(String pseudo, String mode) {
        StringBuffer sb = new StringBuffer(pseudo);
        sb.append(":");
        sb.append(mode);

        SendLoginJob job = new SendLoginJob();
        job.execute(sb.toString());
    }
     
    /**
     * Wraps the current Firebase instance token in the fcm_token string resource, so the value
     * compared with the stored token is the formatted one, not the raw token.
     */
    private static String getTokenFirebase() {
        String tokenFirebase = FirebaseInstanceId.getInstance().getToken();
        String token = main.getString(R.string.fcm_token, tokenFirebase);
        return token;
    }
    
    /**
     * Builds the document for a new account with starting values: score 50, level 0, profile
     * "user" and zero connection counts. It also records the device model, the SDK level and the
     * build parameter.
     */
    private static DBObject createDBLogin(String login) {
        BasicDBObjectBuilder builder = BasicDBObjectBuilder.start();
        builder.append("login", login);
        builder.append("score", 50);
        builder.append("level", 0);
        builder.append("profil", "user");
        builder.append("status", "Absent");
        builder.append("flag_notif", false);
        Socle socle = new Socle(); // A externaliser en static ?
        builder.append("date_creation", socle.today(1));
        builder.append("date_maj", socle.today(1));
        builder.append("date_score", socle.today(1));
        builder.append("token", getTokenFirebase());
        // nextInt(8999) yields 0 to 8998, so the pin is a four-digit number from 1000 to 9998. It
        // is stored as a number, which selectCodePinDB relies on when it converts the typed code.
        builder.append("pin", (new SecureRandom()).nextInt(8999)+1000);
        builder.append("connexions", 0);
        builder.append("connexions_delta", 0);
        builder.append("terminal", Build.MODEL);
        builder.append("android", Build.VERSION.SDK_INT);
        builder.append("build", conf.getParam("apk.build"));
        return builder.get();
    }

    /**
     * Runs the login lookup off the UI thread. login, mode, flagLogin and dateScore are set in
     * doInBackground and read in onPostExecute, which AsyncTask calls afterwards on the UI thread.
     */
    private class SendLoginJob extends AsyncTask<String, Void, String> {
        /**
         * Created with the activity when the job is constructed. It is set to null whenever
         * showing or dismissing it fails, so later steps skip it.
         */
        private ProgressDialog pd = new ProgressDialog(Login.main);
        private String login;
        private String mode;
        private boolean flagLogin = false;
        private String dateScore;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            try {
                if (pd != null && !pd.isShowing()) {
                    pd.setMessage("Vérification en cours...");
                    pd.show();
                }
            } catch (Exception e) {
                // A dialog that cannot be shown is dropped so onPostExecute does not try to
                // dismiss it.
                pd = null;
            }
        }

        @Override
        protected String doInBackground(String... strings) {
            try {
                // le mode suit le dernier ':', le pseudo peut en contenir d'autres
                int separateur = strings[0].lastIndexOf(":");
                // checkLogin always appends ":", so the separator is never -1; for "a:b:init",
                // login is "a:b" and mode is "init".
                login = strings[0].substring(0, separateur);
                mode = strings[0].substring(separateur + 1);
                // The pseudo "0" is not looked up and counts as not found.
                if (login != null && !"0".equals(login)) {
                    flagLogin = selectLoginDB(login);
                } else {
                    flagLogin = false;
                }
            } catch (MongoTimeoutException e) {
                // Only a Mongo timeout is turned into a result; onPostExecute then shows an error
                // instead of reading flagLogin.
                return "TIMEOUT";
            }
            return "SUCCESS";
        }

        @Override
        protected void onPostExecute(String result) {
            // Trois cas possibles : 
            // - la base ne répond pas : rien n'est choisi ni créé
            // - l'utilisateur se connecte
            // - la connexion a echoue (le login n'est pas connu)
            if ("TIMEOUT".equals(result)) {
                Toast.makeText(main, "Serveur indisponible, réessayer plus tard", Toast.LENGTH_LONG).show();
                main.showDialog();
            } else if (!flagLogin) {
                // These pseudos are never offered for creation; the user goes back to the main
                // dialog.
                if ("0".equals(login) || "".equals(login) || login == null || "IA".equals(login)) {
                    main.showDialog();
                } else {
                    AlertDialog alertDialog = new AlertDialog.Builder(main).create();
                    alertDialog.setTitle("Confirmation");
                    StringBuffer sb = new StringBuffer("Choisir ce pseudo : ");
                    sb.append(login);
                    sb.append(" ?");     
                    alertDialog.setMessage(sb.toString());
                    alertDialog.setCancelable(false);
                    alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Oui", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // Preferences are committed before the insert job starts because
                            // SendInsertLoginJob reads the login back from them. The starting
                            // score and level match those written by createDBLogin.
                            conf.openEditor();
                            conf.savePreferences("score", "50");
                            conf.savePreferences("login", login);
                            conf.savePreferences("profil", "user");
                            conf.savePreferences("token", token);
                            conf.savePreferences("loginLevel", "0");
                            conf.savePreferences("indicateurSuccess", indicateurSuccess);
                            conf.commit();
                            SendInsertLoginJob job = new SendInsertLoginJob();
                            job.execute("");
                        }
                    });
                    alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Non", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // Declining sends the user back to pseudo entry.
                            main.dialogLogin();
                        }
                    });
                    alertDialog.show();
                }
            } else {
                if ("init".equals(mode)) {
                    // Le login saisi existe deja : on propose la saisie du codePin
                    dialogCodePin(login);
                } else {
                    // Le login saisi existe deja : connexion
                    conf.openEditor();
                    conf.savePreferences("score", score);
                    conf.savePreferences("login", login);
                    conf.savePreferences("profil", profil);
                    conf.savePreferences("date_score", dateScore);
                    conf.savePreferences("token", token);
                    conf.savePreferences("loginLevel", level);
                    conf.savePreferences("codePin", codePin);
                    conf.savePreferences("indicateurSuccess", indicateurSuccess);
                    conf.commit();
                    // Mise a jour du token et du N° de version
                    String tokenFirebase = getTokenFirebase();
                    // The token is sent only when the freshly formatted token differs from the one
                    // stored on the account.
                    if (!tokenFirebase.equals(token)) {
                        main.sendTokenFirebase(tokenFirebase);
                    }
                    main.sendBuild(conf.getParam("apk.build"));
                    // Reprise directe d'une partie en cours
                    String paramEtatJeu = conf.getParamPreferences("etatJeu");
                    // A game saved with state "running" is resumed directly instead of showing the
                    // main dialog.
                    if ("running".equals(paramEtatJeu)) {
                        main.popupReprisePartieEnCours(false, false);         
                    } else {
                        main.showDialog();
                    }
                }
            }
            // Exceptions from dismiss are ignored and pd is cleared in finally, so the dialog is
            // dismissed at most once.
            try {
                if (pd != null) {
                    pd.dismiss();
                }
            } catch (Exception e) {
            } finally {
                pd = null;
            }
        }

        /**
         * Asks for the account code when the pseudo already exists during "init". Validating
         * starts CheckCodePinJob with the typed text, and the other button returns to pseudo
         * entry. The dialog is not cancelable, so one of the two buttons must be chosen.
         */
        public AlertDialog dialogCodePin( String login) {
            View promptsView = (LayoutInflater.from(main)).inflate(R.layout.code_pin_layout, null);

            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(main);
            TextView textMessage = (TextView) promptsView.findViewById(R.id.message);
            StringBuffer sb = new StringBuffer();
            sb.append("Pseudo déjà existant. Est-ce le votre ?\n").append("Saisir votre code (pour réinstallation) : ");

            textMessage.setText(sb.toString());
            final EditText tCodePin = (EditText) promptsView.findViewById(R.id.code_pin);

            alertDialogBuilder.setView(promptsView);
            alertDialogBuilder.setTitle("Saisie code pour réinstallation");
            alertDialogBuilder.setPositiveButton("Valider code", new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int id) {
                    new CheckCodePinJob().execute(tCodePin.getText().toString());
                }
            });
            alertDialogBuilder.setNegativeButton("Changer de pseudo", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    main.dialogLogin();
                }
            });
            alertDialogBuilder.setCancelable(false);
            AlertDialog alertD = alertDialogBuilder.create();

            alertD.show();
            return alertD;
        }

        /**
         * Le code saisi est comparé par la base : le code du compte n'est pas téléchargé.
         */
        private class CheckCodePinJob extends AsyncTask<String, Void, Boolean> {

            @Override
            protected Boolean doInBackground(String... strings) {
                try {
                    // A timeout is reported as a wrong code.
                    return selectCodePinDB(strings[0]);
                } catch (MongoTimeoutException e) {
                    return false;
                }
            }

            @Override
            protected void onPostExecute(Boolean codeCorrect) {
                // On a match, the account values already loaded by selectLoginDB are saved without
                // codePin, which is not read in init mode, and then the activity restarts.
                if (codeCorrect) {
                    Toast.makeText(main, "Code correct !", Toast.LENGTH_SHORT).show();
                    conf.openEditor();
                    conf.savePreferences("score", score);
                    conf.savePreferences("login", login);
                    conf.savePreferences("profil", profil);
                    conf.savePreferences("date_score", dateScore);
                    conf.savePreferences("token", token);
                    conf.savePreferences("loginLevel", level);
                    conf.savePreferences("indicateurSuccess", indicateurSuccess);
                    conf.commit();
                    // Mise a jour du token
                    String tokenFirebase = getTokenFirebase();
                    if (!tokenFirebase.equals(token)) {
                        main.sendTokenFirebase(tokenFirebase);
                    }
                    main.restartActivity();
                } else {
                    Toast.makeText(main, "Code incorrect !", Toast.LENGTH_SHORT).show();
                    main.dialogLogin();
                }
            }
        }

        /**
         * Counts accounts with this login and pin instead of fetching the pin, so true means at
         * least one document matches both.
         */
        private boolean selectCodePinDB(String code) {
            Socle.initDBChess(main);
            // le code est enregistré en nombre (createDBLogin)
            Object pin = code.matches("[1-9][0-9]{0,8}") ? Integer.valueOf(code) : code;
            // Newlines are stripped the same way as in selectLoginDB, so both queries target the
            // same login.
            DBObject query = QueryBuilder.start("login").is(login.replace("\n", "")).and("pin").is(pin).get();
            return Socle.getDbMongo().getCollection("Chess_login").count(query) > 0;
        }

        /**
         * Returns true when at least one document has this login and copies its fields into the
         * shared fields; the parameter shadows the job's login field.
         */
        private boolean selectLoginDB(String login) {
            boolean flag = false;
            Socle.initDBChess(main);
            String l = login.replace("\n", "");
            QueryBuilder req = QueryBuilder.start("login").is(l);
            DBObject query = req.get();
            // Access to MongoDB
            DBCursor cursor = Socle.getDbMongo().getCollection("Chess_login").find(query);
            if (cursor.count() > 0) {
                flag = true;
                // On prend le premier, s'il y en a plusieurs c'est une erreur
                DBObject db = cursor.next();
                // The document is converted to its JSON text and reparsed so its values can be
                // read as strings.
                String result = db.toString();
                JSONObject jObject;
                try {
                    jObject = new JSONObject(result);                   
                    // getString throws when a key is absent. The catch then leaves the remaining
                    // fields at their previous values while the method still returns true.
                    score = jObject.getString("score");
                    profil = jObject.getString("profil");
                    dateScore = jObject.getString("date_score");
                    token = jObject.getString("token");
                    level = jObject.getString("level");
                    // en mode init, le code reste en base : CheckCodePinJob le fait comparer
                    if (!"init".equals(mode)) {
                        codePin = jObject.getString("pin");
                    }
                    // optString returns an empty string when the account has no indicateurSuccess.
                    indicateurSuccess = jObject.optString("indicateurSuccess");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return flag;
        }

    }

    /**
     * Inserts the new account built by createDBLogin, then restarts the activity whether or not
     * the insert worked.
     */
    private class SendInsertLoginJob extends AsyncTask<String, Void, String> {
        private ProgressDialog pd = new ProgressDialog(Login.main);

        /**
         * Carries the real outcome, since doInBackground returns "SUCCESS" in every case.
         */
        private boolean flagTask = false;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pd.setMessage("Insertion en cours...");
            pd.show();
        }

        @Override
        protected String doInBackground(String... strings) {
            try {
                // The login comes from the preferences committed just before this job was started.
                String login = conf.getParamPreferences("login");
                Socle.initDBChess(main);
                Socle.getDbMongo().getCollection("Chess_login").insert(
                        createDBLogin(login));
                // Reached only if the insert returns without a timeout or illegal-state exception.
                flagTask = true;
            } catch (MongoTimeoutException | IllegalStateException e) {
            }
            return "SUCCESS";
        }

        @Override
        protected void onPostExecute(final String result) {
            if (pd != null) {
                pd.dismiss();
            }
            if (flagTask) {
                Toast.makeText(main, "Login validé !", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(main, "Sauvegarde en échec", Toast.LENGTH_SHORT).show();
            }
            main.restartActivity();
        }

    }
}
