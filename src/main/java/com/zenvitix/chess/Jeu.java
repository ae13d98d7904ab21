/*
 * Keeps an 8 by 8 board of Case cells and drives one chess game on it: it fills the board from FEN
 * text, saved MongoDB documents, PGN move lists or JSON move traces, and writes the board back out
 * as FEN or as a saved document. It also runs two Chronometer widgets that count each side's time
 * and grade how long the current turn has taken, and it opens dialogs for choosing saved games,
 * challenges, online games and openings. Each database query runs in an AsyncTask. Its
 * doInBackground fills a shared field such as listJson, listeChoixDates or listeOuvertures, and
 * its onPostExecute, on the UI thread, reads that field to rebuild the board or show a dialog.
 * Replays are kept as a list of moves in listeEtapes, walked by numEtape. setChronos must give
 * both widgets before any chrono method runs.
 */
package com.zenvitix.chess;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Chronometer;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.mongodb.BasicDBObject;
import com.mongodb.BasicDBObjectBuilder;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;
import com.mongodb.MongoTimeoutException;
import com.mongodb.QueryBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * In every method taking noirBlanc or joueurNb, player 1 is black and 2 is white. chrono2 and the
 * *Noir fields serve player 1, and chrono1 and the *Blanc fields serve player 2. Any other number
 * falls through the switches and leaves the result at its default.
 */
public class Jeu
{
    public static final String BLITZ_POINTS = "100";

    /**
     * Game modes. setMode turns them into labels, and createDBPartie saves them under "mode".
     */
    public static final int MODE_JEU_LOCAL = 1;
    public static final int MODE_JEU_AUTO = 2;
    public static final int MODE_JEU_ONLINE = 3;
    public static final int MODE_JEU_EXERCICE = 4;

    /**
     * These are static but set by the constructor, so the last Jeu built fixes the board size for
     * all instances and for the static createDBPartie. getFEN and the coordinate mirroring (7 - x)
     * assume 8 rows and columns.
     */
    private static int nbLignes;
    private static int nbColonnes;

    /**
     * Turn-time limits in milliseconds, measured from the elapsed time at which the side's chrono
     * was last started. Past 45 s is a warning and 60 s an error. In online Blitz the error comes
     * at 5 s.
     */
    private static final int DELAI_ERROR = 60000;
    private static final int DELAI_WARNING = 45000;
    private static final int DELAI_BLITZ = 5000;

    /**
     * Indexed [column][row]. Row 0 is the first rank written in a FEN string.
     */
    private Case[][] grille;
    private Case[][] grilleBackup;

    private int modeJeu = MODE_JEU_LOCAL;

    private String msgModeJeuLong = "";
    private String msgModeJeuCourt = "local";

    /**
     * Last mm:ss text shown by each side's chrono, refreshed by the tick listeners set in
     * initChrono. isChronoTarget and doBackupGrille read it.
     */
    private String currentTimeBlanc = "00:00";
    private String currentTimeNoir  = "00:00";
    private Chronometer chrono1;
    private Chronometer chrono2;
    /**
     * Negative offsets in milliseconds. startChrono adds them to the current clock to set the
     * widget base, so a chrono resumes from the time it had when stopped.
     */
    private long timeWhenStoppedNoir;
    private long timeWhenStoppedBlanc;

    /**
     * Elapsed time each chrono showed at its last startChrono. The tick listeners measure the
     * current turn from it.
     */
    private long lastBaseChronoBlanc;
    private long lastBaseChronoNoir;

    /**
     * Overtime level of each side: 0 none, 1 warning, 2 error. getCouleurChrono turns it into
     * green, yellow or red.
     */
    private int depassementBlanc = 0;
    private int depassementNoir  = 0;

    private GameView gv;

    private Partie partie;

    private Config conf;

    /**
     * chargementPartie sets one of these two and empties the other. selectDB queries by dateMaj
     * when datePartie is non-empty, otherwise by idPartie.
     */
    private String datePartie = "";
    private String idPartie = "";
    private boolean IAturn = false;
    /**
     * Starts at -1 and moves by 2 per full turn. getFEN derives the FEN move number from it, and a
     * loaded game resets it from its FEN.
     */
    private int nbTourIA = -1;
    private List<String> listeChoixDates = new ArrayList<>();
    private List<String> listeChoixDatesFiltree = new ArrayList<>();
    private List<String> listeEtapes = new ArrayList<>();
    private List<String> listeBestMove = new ArrayList<>();
    private List<String> listeIdSauvegardes = new ArrayList<>();
    private List<String> listePartiesOnline = new ArrayList<>();
    /**
     * Raw JSON text of the query results, keyed 0, 1, 2... in cursor order. The select jobs
     * replace it in onPreExecute, so key 0 is always the first result of the current query.
     */
    private HashMap<Integer, String> listJson;
    private HashMap<String,String> listeOuvertures  = new HashMap<>();
    /**
     * Index of the next replay step in listeEtapes, and in listeBestMove when that list is filled.
     * cntReplayBlanc and cntReplayNoir count how many steps each side has played.
     */
    private int numEtape = 0;
    private int cntReplayBlanc;
    private int cntReplayNoir;

    private final Context context;

    /**
     * Reads the saved preferences through Config, then builds an empty Case for every square. When
     * the "switchIndices" preference is "on", every square shows its index.
     */
    public Jeu(int nbColonnes, int nbLignes, Context context, GameView gv)
    {
        this.nbLignes = nbLignes;
        this.nbColonnes = nbColonnes;
        this.context = context;

        this.gv = gv;

        conf = new Config(context);
        conf.ReadProperties(context);

        grille = new Case[nbColonnes][nbLignes];

        for(int ligne = 0; ligne < nbLignes; ligne++)
        {
            for(int col = 0; col < nbColonnes; col++)
            {
                grille[col][ligne] = new Case(col, ligne, context);
                if ("on".equals(conf.getParamPreferences("switchIndices")))
                    grille[col][ligne].setIndice();
            }
        }
        partie = new Partie();
    }

    /**
     * Returns the mm:ss text of black (1) or white (2), or "" for any other number.
     */
    public String getChrono(int noirBlanc)
    {
        String current = "";
        switch (noirBlanc)
        {
            case 1: current = currentTimeNoir; break;
            case 2: current = currentTimeBlanc; break;
        }
        return current;
    }

    /**
     * Maps the side's overtime level to a colour. A player number other than 1 or 2, or a level
     * outside 0 to 2, gives 0.
     */
    public int getCouleurChrono(int noirBlanc)
    {
        int couleur = 0;
        switch (noirBlanc)
        {
            case 2: {
                switch (depassementBlanc)
                {
                    case 0: couleur = Color.GREEN; break;
                    case 1: couleur = Color.YELLOW; break;
                    case 2: couleur = Color.RED; break;
                }
                break;
            }
            case 1: {
                switch (depassementNoir)
                {
                    case 0: couleur = Color.GREEN; break;
                    case 1: couleur = Color.YELLOW; break;
                    case 2: couleur = Color.RED; break;
                }
                break;
            }
        }
        return couleur;
    }

    public int getMode()
    {
        return modeJeu;
    }
    public String getMsgModeCourt() {return msgModeJeuCourt;}
    public String getMsgModeLong(){return msgModeJeuLong;}
    public Case getCase(int col, int ligne){return grille[col][ligne];}

    /**
     * Returns base minus now for the side's widget, which is minus the elapsed milliseconds. This
     * is the same negative form that setTimeWhenStopped stores and startChrono reads.
     */
    public long getTimeWhenStopped(int joueurNb)
    {
        long delai = 0;

        switch (joueurNb)
        {
            case 1: delai = chrono2.getBase() - SystemClock.elapsedRealtime(); break;
            case 2: delai = chrono1.getBase() - SystemClock.elapsedRealtime(); break;
        }
        return delai;
    }

    /**
     * Overtime level 0, 1 or 2 of the side, or 0 for an unknown player number.
     */
    public int getDepassement(int joueurNb)
    {
        int depassement = 0;

        switch (joueurNb)
        {
            case 1: depassement = depassementNoir; break;
            case 2: depassement = depassementBlanc; break;
        }
        return depassement;
    }

    /**
     * Reads the sixth space-separated FEN field, the full-move number. With fewer than six fields
     * the result is 0, and a non-numeric field throws NumberFormatException.
     */
    public static int getRangFromFEN(String fen)
    {
        int retour = 0;
        String[] tabFEN = fen.split(" ");
        if (tabFEN.length >= 6)
            retour = Integer.parseInt(tabFEN[5]);
        return retour;
    }

    /**
     * Renvoi la position de départ du coup à jouer en fonction
     * de sa position d'arrivée.
     * Ceci pour palier à une imprécision du code PGN
     * @param typePiece = type de Pion
     * @param couleur = 2 (blanc) ou 1 (noir)
     * @param cible = position d'arrivée du coup au format ex. "A8"
     * @param colDepart = colonne de départ du coup ex. "D"
     * @param ligDepart = ligne de départ du coup ex. "4"
     * @return position du coup
     */
    private String getPositionDepart(int typePiece, int couleur, String cible, String colDepart, String ligDepart)
    {
        // Goes through every piece of the given type and colour, in the row-major order of
        // searchPiece. For each one it sets the plateau's start choice and asks the plateau for
        // its reachable squares, both plain moves and captures. The first piece that reaches the
        // target and matches any given column or row hint wins. For example, target "D7" with
        // colDepart "B" keeps only a piece in column B. If no piece qualifies the result is "".
        // The plateau is left holding the last piece tested as its start choice.
        Log.w(">>>>>>>", "typePiece/couleur/positionArrivee/colDepartInfo/ligDepartInfo =" + typePiece + "/" + couleur + "/" + cible + "/" + colDepart + "/" + ligDepart);
        int cible_x;
        int cible_y;
        int start_x;
        int start_y;

        String lettre1 = cible.substring(0, 1);
        String lettre2 = cible.substring(1, 2);

        cible_x = IA.getColonneFromLettre(lettre1);
        cible_y = IA.getLigneFromLettre(lettre2);

        List<Case> listPions = searchPiece(typePiece, couleur);

        boolean trouve = false;
        String positionDepart = "";

        for (int cnt=0; cnt<listPions.size(); ++cnt)
        {
            if (!trouve)
            {
                Case pionCase = listPions.get(cnt);

                int pion_x = pionCase.getX();
                int pion_y = pionCase.getY();

                // An empty hint makes start_x equal the piece's own column, so that condition
                // always holds and only the reachable-square test decides.
                if (!"".equals(colDepart))
                {
                    start_x = IA.getColonneFromLettre(colDepart);
                }
                else
                {
                    start_x = pion_x;
                }

                if (!"".equals(ligDepart))
                {
                    start_y = IA.getLigneFromLettre(ligDepart);
                }
                else
                {
                    start_y = pion_y;
                }

                gv.getPlateau().setChoixDepart(pion_x, pion_y, "human");
                gv.getPlateau().searchDeplacementPossibles(false, null);
                for (Case target : gv.getPlateau().getListeCasesPossibles())
                {
                    if (!trouve && target.getX() == cible_x && target.getY() == cible_y && pion_x == start_x && pion_y == start_y)
                    {
                        positionDepart = IA.getLettreFromColonne(pion_x) + IA.getLettreFromLigne(pion_y);
                        trouve = true;
                    }
                }
                for (Case target : gv.getPlateau().getListeCasesPossiblesPrises())
                {
                    if (!trouve && target.getX() == cible_x && target.getY() == cible_y && pion_x == start_x && pion_y == start_y)
                    {
                        positionDepart = IA.getLettreFromColonne(pion_x) + IA.getLettreFromLigne(pion_y);
                        trouve = true;
                    }
                }
            }
        }
        return positionDepart;
    }

    /**
     * Scans row by row, then column by column. When several pieces can reach the same square, the
     * one met first here is the one getPositionDepart returns.
     */
    private List<Case> searchPiece(int typePiece, int couleur)
    {
        List<Case> listPions = new ArrayList<>();
        for(int y=0; y<nbLignes; ++y)
        {
            for(int x=0; x<nbColonnes; ++x)
            {
                Case pionCase = grille[x][y];
                if (pionCase.getType() == typePiece && pionCase.getCouleur() == couleur)
                    listPions.add(pionCase);
            }
        }
        return listPions;
    }

    /**
     * Splits on "." so that "1. e4 e5 2. Nf3 Nc6" gives "1", "e4 e5 2" and "Nf3 Nc6". The lone "1"
     * has a single token and is skipped. Each move is played on the board as soon as it is
     * decoded, because getPositionFromPGN finds each origin square from the pieces currently on
     * the grid. Only four-character results such as "E2E4" are kept and played. A move whose
     * origin was not found is dropped.
     */
    public List<String> traduirePGN(String positions, String langage)
    {
        List<String> listStart = new ArrayList<>();
        String[] listeTours = positions.split("\\.");
        for (int cntt=0; cntt<listeTours.length; ++cntt)
        {
            String tours = listeTours[cntt].trim();
            String[] coups = tours.split(" ");
            if (coups.length > 1)
            {
                String mvtBlanc = getPositionFromPGN(coups[0], Pion.BLANC, langage).toUpperCase();
                if (mvtBlanc.length() == 4)
                {
                    listStart.add(mvtBlanc);
                    mouvement(mvtBlanc);
                }
                String mvtNoir = getPositionFromPGN(coups[1], Pion.NOIR, langage).toUpperCase();
                if (mvtNoir.length() == 4)
                {
                    listStart.add(mvtNoir);
                    mouvement(mvtNoir);
                }
                // A third token is either the next move number or the result. A result whose part
                // before the dash is "1" is stored as "2" (white) and "0" as "1" (black), the values
                // Plateau.affichageTextes reads; a draw is stored as "", which names no winner.
                if (coups.length == 3)
                {
                    String result = coups[2];
                    if (result.contains("-"))
                    {
                        String gagnant = result.split("-")[0];
                        String couleur = "1".equals(gagnant) ? "2" : "0".equals(gagnant) ? "1" : "";
                        conf.openEditor();
                        conf.savePreferences("couleurGagnant", couleur);
                        conf.commit();
                    }
                }
            }
        }
        return listStart;
    }

    /**
     * Turns a four-character move such as "E2E4" into board coordinates, then sets the plateau's
     * start and arrival squares in "replay" mode.
     */
    private void mouvement(String position)
    {
        int start_x = IA.getColonneFromLettre(position.substring(0, 1));
        int start_y = IA.getLigneFromLettre(position.substring(1, 2));

        gv.getPlateau().setChoixDepart(start_x, start_y, "replay");

        int end_x = IA.getColonneFromLettre(position.substring(2, 3));
        int end_y = IA.getLigneFromLettre(position.substring(3, 4));

        gv.getPlateau().setChoixArrivee(end_x, end_y);
        // CheckRock is asked before movePion, and its answer decides whether the rook is moved as
        // well.
        boolean estRoque = gv.getPlateau().CheckRock();

        gv.getPlateau().movePion();
        if (estRoque)
            gv.getPlateau().moveTourRock();
    }

    /**
     *
     * @param pgn = description PGN
     * @param couleur = couleur du pion
     * @param langage = langage (en fonction de l'accord du PGN)
     * @return position sous la forme "D2D4" où D2=case de départ, D4=case d'arrivée
     */
    public String getPositionFromPGN(String pgn, int couleur, String langage)
    {
        // The king type is kept only for castling, which already gives a full four-character move
        // and so never needs an origin search.
        int typePiece = Pion.ROI;
        // Returns "" when no full move can be built.
        String position = "";
        // A string starting "O-O-O" (a check or mate mark may follow) gives the long castling
        // move, and any other string starting "O-O" the short one. A string of five characters or
        // more that does not start "O-O-O" is passed through as a pawn move.
        boolean bRoque = "O".equals(pgn.substring(0,1));

        if (bRoque)
        {
            if (pgn.length() >= 5)
            {
                if ("O-O-O".equals(pgn.substring(0,5)))
                {
                    position = couleur == Pion.BLANC ? "E1C1" : "E8C8";
                }
                else
                {
                    position = pgn;
                    typePiece = Pion.PION;
                }
            }
            else
            {
                if ("O-O".equals(pgn.substring(0,3)))
                {
                    position = couleur == Pion.BLANC ? "E1G1" : "E8G8";
                }
                else
                {
                    position = pgn;
                    typePiece = Pion.PION;
                }
            }
        }
        else
        {
            // Any of these capital letters counts as a piece letter and is resolved through
            // Pion.getTypefromFEN with the given language. Any other first character, such as a
            // lowercase file letter, makes the whole string a pawn move.
            String lettrePiece = pgn.substring(0,1);
            switch (lettrePiece)
            {
                case "N": typePiece = 2; break;
                case "B": typePiece = 2; break;
                case "T": typePiece = 8; break;
                case "R": typePiece = 7; break;
                case "Q": typePiece = 6; break;
                case "K": typePiece = 4; break;
                case "F": typePiece = 3; break;
                case "D": typePiece = 2; break;
                case "C": typePiece = 1; break;
                default: typePiece = -1; break;
            }

            switch (typePiece)
            {
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                    typePiece = Pion.getTypefromFEN(lettrePiece, langage);
                    position = pgn.substring(1);
                    break;
                default:
                    typePiece = Pion.PION;
                    position = pgn;
                    break;
            }
        }

        // Check, capture and mate marks are dropped, so "Nxf3+" leaves "f3" after the piece
        // letter, and so is a promotion suffix: "exd8=Q" leaves "ed8".
        position = position.replace("+", "").replace("x", "").replace("#", "").replaceAll("=.*", "");

        // A three-character remainder carries a hint before the target square. A digit is a row
        // hint and a letter a column hint. For example, "exd5" becomes "ed5", then colDepart "E"
        // and target "d5".
        String positionDepart = "";
        String colDepart = "";
        String ligDepart = "";
        if (position.length() == 3)
        {
            if (!position.contains("-"))
            {
                String precision = position.substring(0, 1);
                colDepart = Socle.isNumeric(precision) ? "" : precision.toUpperCase();
                ligDepart = Socle.isNumeric(precision) ? precision : "";
                position = position.substring(1);
            }
            else
            {
                position = "";
            }
        }
        // Only a bare two-character target needs the origin search. The target is uppercased for
        // the search but left as written in position, so "e4" can come back as "E2e4". traduirePGN
        // uppercases the result.
        if (!"".equals(position) && position.length()==2)
        {
            positionDepart = getPositionDepart(typePiece, couleur, position.toUpperCase(), colDepart, ligDepart);
        }
        // If no origin was found, positionDepart is "" and a two-character result is returned,
        // which traduirePGN drops. A four-character string, such as a castling move, passes
        // through unchanged. Any other length becomes "".
        if (position.length() == 2) // seulement la case d'arrivée
        {
            position = positionDepart + position;
        }
        else // la case de départ a été précisée
        if (position.length() != 4)
            position = positionDepart;

        return position;
    }

    /**
     * Writes each row with "1" for every empty square, then collapses each run of "1"s into its
     * count. For example, "1111P111" becomes "4P3". Rows are joined with "/" and the side to move,
     * castling "-", en passant "-", half-move 0 and the move number are appended.
     */
    public String getFEN(String whoIAm)
    {
        String fen = "";
        for(int i = 0 ; i < nbLignes ; i++)
        {
            String fenIntermediaire = "";
            for(int j = 0 ; j < nbColonnes ; j++)
            {
                Case currentCase = grille[j][i];
                String currentFen = "1";
                if (!currentCase.estVide())
                {
                    Pion pion = currentCase.getPion();
                    currentFen = pion.getFENPion();
                }
                fenIntermediaire += currentFen;
            }
            Log.i("FEN expand", fenIntermediaire);
            String fenCondense = "";
            int posChar = 0 ;
            int nbCasesVides = 0 ;
            while(posChar < fenIntermediaire.length())
            {
                String currentChar = fenIntermediaire.substring(posChar,posChar+1);
                if(currentChar.equals("1"))
                {
                    nbCasesVides++ ;
                }
                else
                {
                    if(nbCasesVides > 0)
                    {
                        fenCondense += nbCasesVides;
                        nbCasesVides = 0 ;
                    }
                    fenCondense += fenIntermediaire.substring(posChar,posChar+1);
                }
                posChar++ ;
            }

            if(nbCasesVides > 0)
            {
                fenCondense += nbCasesVides;
            }
            Log.i("FEN condensé", fenCondense);
            // Rows 0 to 6 end with "/" and row 7 with a space. This assumes eight rows.
            String separator = i < 7 ? "/" : " ";
            fen += fenCondense + separator;
        }
        // In online play with white at the top, reversing the whole string turns the board by 180
        // degrees: the row order and the squares within each row both reverse. The trim drops the
        // space that moves to the front, and one space is added back.
        if (getMode() == Jeu.MODE_JEU_ONLINE)
        {
            if (gv.getPlateau().getCouleurPionHaut() == Pion.BLANC)
            {
                StringBuffer bufferFen = new StringBuffer(fen);
                fen = bufferFen.reverse().toString().trim() + " ";
            }
        }

        // The move number is nbTourIA + 1 for white and nbTourIA for black. For example, nbTourIA
        // 3 gives "w - - 0 4" or "b - - 0 3".
        fen += whoIAm + " - - 0 " + ("w".equals(whoIAm) ? (nbTourIA + 1) : nbTourIA);

        return fen;
    }

    public boolean getIAturn(){return IAturn;}

    /**
     * Lists every marked square as "x:y/" in row-major order, with a trailing slash, for example
     * "4:6/4:4/". setListeCasesReperes reads this same format back.
     */
    public String getListeReperes()
    {
        StringBuilder members = new StringBuilder();

        for(int i = 0 ; i < nbLignes ; i++)
        {
            for(int j = 0 ; j < nbColonnes ; j++)
            {
                Case currentCase = grille[j][i];
                if (currentCase.isRepere())
                {
                    members.append(grille[j][i].getX());
                    members.append(":");
                    members.append(grille[j][i].getY());
                    members.append("/");
                }
            }
        }

        return members.toString();
    }

    public Partie getPartie()
    {
        return partie;
    }

    /**
     * Returns the current replay step, or "end" once numEtape has passed the last step.
     */
    public String getPositionReplay()
    {
        String position = "end";
        if (numEtape < listeEtapes.size())
            position = listeEtapes.get(numEtape);
        return position;
    }

    /**
     * The engine's suggested move for the current step, uppercased and cut to four characters, so
     * "e7e8q" gives "E7E8". The result is "" past the end of the list.
     */
    public String getBestmoveReplay()
    {
        String bestmove = "";
        if (numEtape < listeBestMove.size())
        {
            bestmove = listeBestMove.get(numEtape).toUpperCase();
            // The cut drops a fifth promotion character, so the result always has the same "E2E4"
            // shape as a replay step.
            if (bestmove.length()>4)
            {
                bestmove = bestmove.substring(0,4);
            }
        }
        return bestmove;
    }

    /**
     * One-based, for display next to getTotalPositionReplay.
     */
    public int getCurrentPositionReplay(){return numEtape+1;}

    public int getTotalPositionReplay(){return listeEtapes.size();}

    /**
     * Any colour other than white counts as black. The per-side counts set the times at which
     * isChronoTarget fires.
     */
    public void setNextPositionReplay(int couleur)
    {
        numEtape ++;
        if (couleur == Pion.BLANC)
            cntReplayBlanc ++;
        else
            cntReplayNoir ++;
    }

    /**
     * Must be called for both sides before initChrono, startChrono, stopChrono or
     * getTimeWhenStopped, which use the widgets without checking them.
     */
    public void setChronos(Chronometer chrono, int noirBlanc)
    {
        switch (noirBlanc)
        {
            case 1: chrono2 = chrono; break;
            case 2: chrono1 = chrono; break;
        }
    }

    /**
     * Expects the negative form, minus the elapsed milliseconds to resume from. For example,
     * -150000 makes the next startChrono show 02:30.
     */
    public void setTimeWhenStopped(int joueurNb, long timeWhenStopped)
    {
        switch (joueurNb)
        {
            case 1: timeWhenStoppedNoir = timeWhenStopped ; break;
            case 2: timeWhenStoppedBlanc = timeWhenStopped; break;
        }
    }

    /**
     * A mode outside the four constants is still stored, but the labels keep their previous
     * values.
     */
    public void setMode(int mode)
    {
        modeJeu = mode;
        switch (modeJeu)
        {
            case MODE_JEU_LOCAL: {
                msgModeJeuLong = "2 joueurs en local";
                msgModeJeuCourt = "local";
                break;
            }
            case MODE_JEU_AUTO: {
                msgModeJeuLong = "joueur contre ordinateur";
                msgModeJeuCourt = "auto";
                break;
            }
            case MODE_JEU_ONLINE: {
                msgModeJeuLong = "2 joueurs online";
                msgModeJeuCourt = "online";
                break;
            }
            case MODE_JEU_EXERCICE: {
                msgModeJeuLong = "Mat en n coups";
                msgModeJeuCourt = "exercice";
                break;
            }
        }
    }

    public void setJoueur1(String joueur1){partie.setJoueur1(joueur1);}
    public void setJoueur2(String joueur2){partie.setJoueur2(joueur2);}
    public void setCouleurJoueur1(int couleur){partie.setCouleurJoueur1(couleur);}
    public void setCouleurJoueur2(int couleur){partie.setCouleurJoueur2(couleur);}
    public void setCouleurHaut(int couleurHaut){partie.setCouleurHaut(couleurHaut);}
    public void setListePrisesBlancs(String listePrises){partie.setListePrisesBlancs(listePrises);}
    public void setListePrisesNoirs(String listePrises){partie.setListePrisesNoirs(listePrises);}
    /**
     * Only stores the flag. getIAturn returns it to callers.
     */
    public void setIAturn(boolean IAturnNow)
    {
        IAturn = IAturnNow;
    }

    public void setListeCasesReperes(String listReperes)
    {
        int ligDep, colDep;
        int ligDep2, colDep2;
        String itemD, itemF;
        // Only the first two entries are used, and both must be present.
        if (!"".equals(listReperes))
        {
            // Each entry is "column:row", the format getListeReperes writes.
            itemD = listReperes.split("/")[0];
            colDep = Integer.parseInt(itemD.split(":")[0]);
            ligDep = Integer.parseInt(itemD.split(":")[1]);
            grille[colDep][ligDep].setRepere(Plateau.largeurCaseFinale, Plateau.hauteurCaseFinale);
            itemF = listReperes.split("/")[1];
            colDep2 = Integer.parseInt(itemF.split(":")[0]);
            ligDep2 = Integer.parseInt(itemF.split(":")[1]);
            grille[colDep2][ligDep2].setRepere(Plateau.largeurCaseFinale, Plateau.hauteurCaseFinale);
        }
    }

    /**
     * Finit d'initialiser la partie suivant une FEN déterminée
     * @param fen = notation FEN
     * @param pionHaut : si le pion du haut est à True, alors la grille est inversée
     */
    public void setGrilleFromFen(String fen, boolean pionHaut)
    {
        // Only the board field of the FEN is used. With pionHaut set, the rows are turned by 180
        // degrees first.
        String[] arrayFEN = fen.split(" ")[0].split("/");
        if (pionHaut)
            arrayFEN = retournementPlateau(arrayFEN);

        // Only occupied squares are written, so empty squares keep whatever Case was already
        // there. Callers call resetGrille first.
        for (int nb=0 ; nb < arrayFEN.length; nb++)
        {
            String ligne = arrayFEN[nb];
            ligne = explodeLigneFEN(ligne);
            for (int x=0 ; x < ligne.length(); x++)
            {
                int typePiece;
                char typePieceChar = ligne.charAt(x);
                Case casePion = new Case(x, nb, context);
                // Letters are read with the "GB" language, the usual FEN letters, whatever
                // language the PGN used. Uppercase means white and lowercase black.
                if ((typePiece = Pion.getTypefromFEN(typePieceChar+"", "GB")) != 0)
                {
                    int couleurPion = Character.isUpperCase(typePieceChar) ? Pion.BLANC : Pion.NOIR;
                    casePion.setType(typePiece);
                    casePion.setPion(couleurPion, typePiece);

                    // memorisation case de départ des rois
                    if (typePiece == Pion.ROI)
                        Plateau.setCaseDepartRoi(couleurPion, casePion);

                    grille[x][nb] = casePion;
                    if ("on".equals(conf.getParamPreferences("switchIndices")))
                        grille[x][nb].setIndice();
                }
            }
        }
    }

    /**
     * Teste si le mvt suivant doit être effectué pendant un jeu automatique
     * @param joueurCourant
     * @return true/false
     */
    public boolean isChronoTarget(int joueurCourant)
    {
        String libTarget = "";
        // A stored delay of 0 falls back to 3 seconds. A non-numeric preference throws.
        int delai_replay = Integer.parseInt(conf.getParamPreferences("delai_replay"));
        int delai = delai_replay != 0 ? delai_replay : 3;
        int delaiFinal;
        if (joueurCourant == 2)
        {
            delaiFinal = cntReplayBlanc*delai;
        }
        else
        {
            delaiFinal = cntReplayNoir*delai;
        }
        // The target is the side's step count times the delay, as mm:ss. For example,
        // cntReplayBlanc 2 with a 3 s delay gives "00:06". The method is true while white's chrono
        // shows that text, so the next move is due every delay seconds of that side's time.
        libTarget = convertSecToChrono(delaiFinal);
        if (getChrono(joueurCourant).equals(libTarget))
        {
            return true;
        }
        return false;
    }

    /**
     * Conversion de secondes au format chrono mm:ss
     * @param sec = nombre de secondes à convertir au format mm:ss
     * @return sec au format mm:ss
     */
    private String convertSecToChrono(int sec)
    {
        // For example, 125 seconds gives 2 minutes and 5 seconds, which is "02:05".
        int min = sec / 60;
        sec = sec % 60;
        String minStr = twoDigitString(min);
        String secStr = twoDigitString(sec);
        String chrono = minStr + ":" + secStr;
        return chrono;
    }

    /**
     * Pads values 0 to 9 with a leading zero. Values of 10 and more are returned as they are, so
     * 100 minutes shows as "100".
     */
    private String twoDigitString(int number) {
        if (number == 0) {
            return "00";
        }
        if (number / 10 == 0) {
            return "0" + number;
        }
        return String.valueOf(number);
    }
    public void incNbTourIA(){nbTourIA += 2;} // somme 2 car un tour comprend un coup joué par les blancs et un coup joué par les noirs
    public void decreaseNbTourIA(){nbTourIA -= 2;} // somme 2 car un tour comprend un coup joué par les blancs et un coup joué par les noirs
    /**
     * Back to -1, so the first incNbTourIA gives 1 and getFEN gives move number 2 for white.
     */
    public void resetNbTourIA(){nbTourIA = -1;}

    /**
     * Builds the document saved in "Chess_parties". SendSelectPartieJob reads the same field names
     * back, and status "running" is what selectDatesDB and selectPartiesOnlineDB search for. The
     * squares come from the grid copied into partie, not from the live grid.
     */
    private static DBObject createDBPartie(Partie partie)
    {
        BasicDBObjectBuilder sauvegardeBuilder = BasicDBObjectBuilder.start();
        sauvegardeBuilder.append("mode", partie.getMode());
        sauvegardeBuilder.append("joueur1", partie.getJoueur1());
        sauvegardeBuilder.append("couleurJoueur1", partie.getCouleurJoueur1());
        sauvegardeBuilder.append("joueur2", partie.getJoueur2());
        sauvegardeBuilder.append("couleurJoueur2", partie.getCouleurJoueur2());
        sauvegardeBuilder.append("timerNoir", partie.getTimerNoir());
        sauvegardeBuilder.append("timerBlanc", partie.getTimerBlanc());
        sauvegardeBuilder.append("joueurCourant", partie.getJoueurCourant());
        sauvegardeBuilder.append("couleurPionHaut", partie.getCouleurHaut());
        String dateMaj = new Socle().today(1);
        sauvegardeBuilder.append("dateMaj", dateMaj);
        sauvegardeBuilder.append("listePrisesBlancs", partie.getListePrisesBlancs());
        sauvegardeBuilder.append("listePrisesNoirs", partie.getListePrisesNoirs());
        // The id is joueur2 plus the current time in milliseconds, which makes ids from the same
        // player differ.
        sauvegardeBuilder.append("idPartie", partie.getJoueur2() + "_" + System.currentTimeMillis());
        sauvegardeBuilder.append("nivIA", partie.getNivIA());
        sauvegardeBuilder.append("status", "running");

        // Only occupied squares are stored, plus empty squares carrying a mark. A marked empty
        // square is stored with piece 0 and no colour, which the loader treats as empty.
        List positions = new ArrayList<>();
        for(int y=0; y<nbLignes; ++y)
        {
            for(int x=0; x<nbColonnes; ++x)
            {
                Case uneCase = partie.getGrille()[x][y];
                if (!uneCase.estVide() )
                {
                    BasicDBObjectBuilder position = BasicDBObjectBuilder.start();
                    position.append("x", uneCase.getX());
                    position.append("y", uneCase.getY());
                    position.append("piece", uneCase.getPion().getType());
                    position.append("couleur", uneCase.getCouleur());
                    position.append("repere", uneCase.isRepere());
                    positions.add(position.get());
                }
                else
                {
                    if (uneCase.isRepere())
                    {
                        BasicDBObjectBuilder position = BasicDBObjectBuilder.start();
                        position.append("x", uneCase.getX());
                        position.append("y", uneCase.getY());
                        position.append("piece", 0);
                        position.append("repere", uneCase.isRepere());
                        positions.add(position.get());
                    }
                }
            }
        }

        sauvegardeBuilder.append("positions", positions);
        return sauvegardeBuilder.get();
    }

    /**
     * Copie la grille courante dans l'objet partie puis l'enregistre en base
     * @param joueurCourant
     */
    public void doBackupGrille(int joueurCourant)
    {
        // Each Case is cloned, so the grid handed to partie is made of separate objects from the
        // live grid that later moves keep changing. A failed clone is only logged.
        grilleBackup = new Case[nbColonnes][nbLignes];
        for(int y=0; y<nbLignes; ++y)
        {
            for(int x=0; x<nbColonnes; ++x)
            {
                try{

                    Case pionCase = getCase(x,y);
                    Case pionClone;
                    pionClone = (Case)pionCase.clone();
                    grilleBackup[x][y] = pionClone;
                }
                catch (CloneNotSupportedException e)
                {
                    Log.e("ClonNotSupportException" , e.getStackTrace().toString());
                }
            }
        }
        // memorisation backup dans objet partie
        partie.setGrille(grilleBackup);
        partie.setMode(modeJeu);
        partie.setTimerNoir(getChrono(1));
        partie.setTimerBlanc(getChrono(2));
        partie.setJoueurCourant(joueurCourant);
        // The level is parsed from the "niveauIA" preference, and a non-numeric value throws here
        // before anything is sent.
        partie.setNivIA(Integer.parseInt(conf.getParamPreferences("niveauIA")));
        // The insert runs in SendInsertPartieJob, which reports success or failure with a toast.
        new SendInsertPartieJob().execute("");
    }

    /**
     * Asynchronous: the opening list arrives later in dialogChoixOuverture.
     */
    public void getOuvertures()
    {
        new SendOuverturesJob().execute("");
    }
    /**
     * The type is passed to SendDatesSauvegardeJob. In exercise mode, "item" loads the stored
     * challenge directly, and any other value opens the date dialog.
     */
    public void restoreJeu(String type)
    {
        new SendDatesSauvegardeJob().execute(type);
    }

    /**
     * Looks up the running online games against the given opponent and shows them in
     * dialogChoixPartieOnline.
     */
    public void selectPartieOnline(String joueur2)
    {
        new SendSelectPartiesOnlineJob().execute(joueur2);
    }

    /**
     * Prefixes each entry with "template_" and stops right after the entry equal to the player's
     * last challenge id. For example, [a, b, c] with last id "template_b" gives [template_a,
     * template_b]. With no match the whole list is returned. Because getLastIdChallenge queries
     * the database, this runs inside the jobs' doInBackground.
     */
    private List<String> filtreListeChoixDates(List<String> listeChoix)
    {
        List<String> newList = new ArrayList<>();
        //On considère que les templates apparaissent dans l'ordre dans la liste
        String idChallenge = getLastIdChallenge();
        String idChallengeLib;
        for (int cnt=0; cnt<listeChoix.size(); ++cnt)
        {
            idChallengeLib = "template_" + listeChoix.get(cnt);
            newList.add(idChallengeLib);
            if (idChallengeLib.equals(idChallenge))
            {
                break;
            }
        }
        return newList;
    }

    /**
     * Dialog for choosing a saved game or challenge. The choice goes to datePartie, either as
     * plain text or with the "template_" prefix, which selectDB removes.
     */
    private AlertDialog dialogChoixDate(List<String> listeChoix)
    {
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        View argumentsView = layoutInflater.inflate(R.layout.choix_date_dialog, null);
        AlertDialog.Builder  dialog = new AlertDialog.Builder(context);
        TextView message = (TextView)argumentsView.findViewById(R.id.message);
        message.setText("Choisir une partie : ");
        dialog.setView(argumentsView);
        dialog.setTitle("Choix sauvegarde");
        dialog.setCancelable(false);

        final Spinner datesParties = (Spinner) argumentsView.findViewById(R.id.dates);
        final ArrayAdapter contentAdapterPartie = new ArrayAdapter(context, android.R.layout.simple_spinner_item, listeChoix);
        contentAdapterPartie.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        datesParties.setAdapter(contentAdapterPartie);
        dialog.setPositiveButton(
                "Valider", new DialogInterface.OnClickListener(){
                    public void onClick(final DialogInterface dialog, final int id) {

                        datePartie = datesParties.getSelectedItem() == null ? "" : datesParties.getSelectedItem().toString();

                        // The spinner position is saved as idChallenge. The filtered list is a
                        // prefix of listeChoixDates in the same order, so the position is also the
                        // index that restoreJeu("item") and nextChallenge read from
                        // listeChoixDates.
                        if (modeJeu == MODE_JEU_EXERCICE && !"".equals(datePartie))
                        {
                            conf.openEditor();
                            int posChallenge = datesParties.getSelectedItemPosition();
                            conf.savePreferences("idChallenge", "" + posChallenge);
                            conf.commit();
                        }

                        if (!"".equals(datePartie))
                        {
                            // In online mode the game is not loaded here. Its date is sent to the
                            // duel room through MainActivity.
                            if (modeJeu == MODE_JEU_ONLINE)
                            {
                                String room = conf.getParamPreferences("roomDuel");
                                ((MainActivity)context).sendPartie(room, datePartie);
                            }
                            else
                            {
                                chargementPartie("datePartie", datePartie);
                            }
                        }
                        else
                        {
                            Toast.makeText(context, "Chargement impossible", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
        AlertDialog alertDialog = dialog.create();
        alertDialog.show();
        return alertDialog;
    }

    /**
     * The chosen label is passed as the idPartie key with mode "replay", so selectDB looks it up
     * by idPartie.
     */
    private AlertDialog dialogIdSauvegardes(List<String> listeChoix)
    {
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        View argumentsView = layoutInflater.inflate(R.layout.choix_date_dialog, null);
        AlertDialog.Builder  dialog = new AlertDialog.Builder(context);
        TextView message = (TextView)argumentsView.findViewById(R.id.message);
        message.setText("Choisir une partie : ");
        dialog.setView(argumentsView);
        dialog.setTitle("Choix sauvegarde");
        dialog.setCancelable(false);

        final Spinner datesParties = (Spinner) argumentsView.findViewById(R.id.dates);
        final ArrayAdapter contentAdapterPartie = new ArrayAdapter(context, android.R.layout.simple_spinner_item, listeChoix);
        contentAdapterPartie.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        datesParties.setAdapter(contentAdapterPartie);
        dialog.setPositiveButton(
                "Valider", new DialogInterface.OnClickListener(){
                    public void onClick(final DialogInterface dialog, final int id) {

                        if (datesParties.getSelectedItem() != null)
                            chargementPartie("replay", datesParties.getSelectedItem().toString());

                    }
                });
        AlertDialog alertDialog = dialog.create();
        alertDialog.show();
        return alertDialog;
    }

    /**
     * Items are the dateMaj values from selectPartiesOnlineDB, and the chosen one is used as the
     * game id. The dialog only opens when the list is non-empty, so a selection exists.
     */
    private AlertDialog dialogChoixPartieOnline(List<String> listeChoix, final String joueurDuel)
    {
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        View argumentsView = layoutInflater.inflate(R.layout.choix_date_dialog, null);
        AlertDialog.Builder  dialog = new AlertDialog.Builder(context);
        TextView message = (TextView)argumentsView.findViewById(R.id.message);
        message.setText("Choisir une partie online : ");
        dialog.setView(argumentsView);
        dialog.setTitle("Choix partie online en cours");
        dialog.setCancelable(false);

        final Spinner datesParties = (Spinner) argumentsView.findViewById(R.id.dates);
        final ArrayAdapter contentAdapterPartie = new ArrayAdapter(context, android.R.layout.simple_spinner_item, listeChoix);
        contentAdapterPartie.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        datesParties.setAdapter(contentAdapterPartie);
        dialog.setPositiveButton(
                "Envoyer", new DialogInterface.OnClickListener(){
                    public void onClick(final DialogInterface dialog, final int id) {

                        // Stores the resume request in the preferences before sending the
                        // invitation.
                        conf.openEditor();
                        conf.savePreferences("repriseOnline", "true");
                        conf.savePreferences("idPartieOnline", datesParties.getSelectedItem().toString());
                        conf.commit();
                        ((MainActivity)context).invitSend(joueurDuel, "RepriseOnline", "running");
                    }
                });

        dialog.setNeutralButton(
                "Abandonner", new DialogInterface.OnClickListener(){
                    public void onClick(final DialogInterface dialog, final int id) {
                        String idPartie = datesParties.getSelectedItem().toString();
                        ((MainActivity) context).sendAbortedPartieOnline(idPartie);
                        dialog.cancel();
                    }
                });

        dialog.setNegativeButton(
                "Fermer", new DialogInterface.OnClickListener(){
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alertDialog = dialog.create();
        alertDialog.show();
        return alertDialog;
    }

    /**
     * Lists the "titre" of each game. A JSON error stops the list at that entry, and the dialog
     * still opens with the titles read so far. The chosen title is passed to
     * MainActivity.getGameSelected.
     */
    protected AlertDialog dialogChoixGames(JSONArray jsonArray)
    {
        List<String> listeChoix = new ArrayList<>();

        // Chargement action
        try {
            for (int cnt=0; cnt<jsonArray.length(); cnt++)
            {
                String titre = jsonArray.getJSONObject(cnt).getString("titre");
                listeChoix.add(titre);
            }
        } catch (JSONException e) {
            Log.e("chargementGames", e.getMessage());
        }

        LayoutInflater layoutInflater = LayoutInflater.from(context);
        View argumentsView = layoutInflater.inflate(R.layout.choix_date_dialog, null);
        AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        TextView message = (TextView)argumentsView.findViewById(R.id.message);
        message.setText("Choisir une partie : ");
        dialog.setView(argumentsView);
        dialog.setTitle("Parties célèbres");
        dialog.setCancelable(false);

        final Spinner datesParties = (Spinner) argumentsView.findViewById(R.id.dates);
        final ArrayAdapter contentAdapterPartie = new ArrayAdapter(context, android.R.layout.simple_spinner_item, listeChoix);
        contentAdapterPartie.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        datesParties.setAdapter(contentAdapterPartie);
        dialog.setPositiveButton(
                "Valider", new DialogInterface.OnClickListener(){
                    public void onClick(final DialogInterface dialog, final int id) {

                        String idPartie = datesParties.getSelectedItem().toString();
                        ((MainActivity)context).getGameSelected(idPartie);
                    }
                });

        dialog.setNegativeButton(
                "Fermer", new DialogInterface.OnClickListener(){
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alertDialog = dialog.create();
        alertDialog.show();
        return alertDialog;
    }

    /**
     * Builds a label and keeps the matching idPartie in listeRefGames at the same index, so a
     * spinner position leads to a game id. All fields are read before either list grows, so a JSON
     * error leaves the two lists the same length.
     */
    protected AlertDialog dialogPartiesJour(JSONArray jsonArray, final String idGame)
    {
        List<String> listeChoix = new ArrayList<>();
        final List<String> listeRefGames = new ArrayList<>();

        // Chargement action
        try {
            for (int cnt=0; cnt<jsonArray.length(); cnt++)
            {
                JSONObject boucleObj = jsonArray.getJSONObject(cnt);
                String idPartie = boucleObj.getString("idPartie");
                String joueur1 = boucleObj.getString("joueur1");
                String nivIA = boucleObj.getString("nivIA");
                String winner = boucleObj.getString("winner");
                String dateMaj = boucleObj.getString("dateMaj");

                // Winner "1" reads "Mat IA", "2" reads "Mat joueur" and "0" reads "Pat". Any other
                // value leaves the result blank.
                int issue = -1;
                String libIssue = "";
                switch (winner)
                {
                    case "1": issue = 1; break;
                    case "2": issue = 2; break;
                    case "0": issue = 0; break;
                }
                switch (issue)
                {
                    case 0: libIssue = "Pat"; break;
                    case 1: libIssue = "Mat IA"; break;
                    case 2: libIssue = "Mat joueur"; break;
                }
                // For "Mes parties" the label starts with the date, otherwise with joueur1's
                // login.
                String titre = "Mes parties".equals(idGame)
                ? dateMaj + " - niv IA " + nivIA + " - " +  libIssue
                : joueur1 + " - niv IA " + nivIA + " - " +  libIssue;
                listeChoix.add(titre);
                listeRefGames.add(idPartie);
            }
        } catch (JSONException e) {
            Log.e("chargementGames", e.getMessage());
        }

        LayoutInflater layoutInflater = LayoutInflater.from(context);
        View argumentsView = layoutInflater.inflate(R.layout.choix_date_dialog, null);
        AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        TextView message = (TextView)argumentsView.findViewById(R.id.message);
        message.setText("Choisir une partie : ");
        dialog.setView(argumentsView);
        dialog.setTitle(idGame);
        dialog.setCancelable(false);

        final Spinner datesParties = (Spinner) argumentsView.findViewById(R.id.dates);
        final ArrayAdapter contentAdapterPartie = new ArrayAdapter(context, android.R.layout.simple_spinner_item, listeChoix);
        contentAdapterPartie.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        datesParties.setAdapter(contentAdapterPartie);
        dialog.setPositiveButton(
                "Valider", new DialogInterface.OnClickListener(){
                    public void onClick(final DialogInterface dialog, final int id) {

                        int posChoix = datesParties.getSelectedItemPosition();
                        String idPartie = listeRefGames.get(posChoix);
                        String titre = datesParties.getSelectedItem().toString();
                        // Outside "Mes parties" the login is the label's first space-separated
                        // word, which is joueur1 as long as the login has no space.
                        String login = "Mes parties".equals(idGame) ? ((MainActivity)context).getLogin() : titre.split(" ")[0];

                        // The chosen game is set up as local play of the login against "IA" before
                        // its traces are asked for.
                        setMode(Jeu.MODE_JEU_LOCAL);
                        setJoueur1(login);
                        setJoueur2("IA");
                        ((MainActivity)context).getTracesPartie(idPartie);
                    }
                });

        dialog.setNegativeButton(
                "Fermer", new DialogInterface.OnClickListener(){
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alertDialog = dialog.create();
        alertDialog.show();
        return alertDialog;
    }

    /**
     * SendSelectTracesJob fills listeEtapes with the "position" of each trace of this game.
     */
    public void chargementTraces(String idPartie)
    {
        new SendSelectTracesJob().execute(idPartie);
    }

    /**
     * Builds a replay from PGN text. The winner preference is cleared first, because traduirePGN
     * may set it again from a result token.
     */
    public void chargementTracesFromPGN(String PGN, String langage)
    {
        listeEtapes = new ArrayList<>();
        numEtape = 0;
        cntReplayBlanc = 1;
        cntReplayNoir = 1;
        gv.setFlagGagnant(false);
        conf.openEditor();
        conf.savePreferences("couleurGagnant", "");
        conf.commit();
        // traduirePGN plays every move on the grid to find origin squares, so it needs the
        // starting position. The grid is reset to the start again afterwards, so the replay begins
        // from move one.
        resetGrille();
        setGrilleFromFen("rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1", false);
        listeEtapes = traduirePGN(PGN.replace("\n"," "), langage);
        for(int cnt=0; cnt<listeEtapes.size(); ++cnt)
        {
            Log.w(">>>>>>>>>> ", listeEtapes.get(cnt));
        }

        // Both timers start at "00:00", so both offsets are 0 and both chronos show zero.
        partie.setMode(MODE_JEU_LOCAL);
        partie.setTimerNoir("00:00");
        partie.setTimerBlanc("00:00");
        // le chrono ne doit pas défiler !
        long noSeconds = (Long.parseLong(partie.getTimerNoir().substring(0,2))*60 + Long.parseLong(partie.getTimerNoir().substring(3,5)))*1000;
        setTimeWhenStopped(1, -noSeconds);

        long blSeconds = (Long.parseLong(partie.getTimerBlanc().substring(0,2))*60 + Long.parseLong(partie.getTimerBlanc().substring(3,5)))*1000;
        setTimeWhenStopped(2, -blSeconds);

        partie.setJoueurCourant(2);

        // White (2) is to move, so black's chrono is started and stopped at zero, which also sets
        // its turn start, and white's keeps running.
        if (partie.getJoueurCourant() == 1)
        {
            startChrono(2);
            stopChrono(2);
            startChrono(1);
        }
        else
        {
            startChrono(1);
            stopChrono(1);
            startChrono(2);
        }
        resetGrille();
        setGrilleFromFen("rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1", false);

        partie.setListePrisesBlancs("");
        partie.setListePrisesNoirs("");
        gv.getPlateau().setListePrisesEffectivesBlancs(partie.getListePrisesBlancs());
        gv.getPlateau().setListePrisesEffectivesNoirs(partie.getListePrisesNoirs());
        gv.setCouleurJoueurCourant(Pion.BLANC);
        // Goes through the plateau's Jeu reference. setMode only refreshes the labels, and
        // partie's mode was set to local just above.
        gv.getPlateau().getJeu().setMode(partie.getMode());

        // The "replay" preference is set to "true" once the steps are ready.
        conf.openEditor();
        conf.savePreferences("replay", "true");
        conf.commit();

    }

    /**
     * Loads replay steps from a JSON array of trace objects. Each has a "position" and may have
     * "etat" and "bestmove". Entries marked "canceled" are skipped. listeEtapes and listeBestMove
     * are always appended together, so both are indexed by numEtape.
     */
    public void chargementTracesFromCloudnode(JSONArray array)
    {
        listeEtapes = new ArrayList<>();
        listeBestMove = new ArrayList<>();
        numEtape = 0;
        cntReplayBlanc = 1;
        cntReplayNoir = 1;
        gv.setFlagGagnant(false);
        try {
            if (array.length() > 0)
            {
                for (int cnt=0; cnt<array.length(); ++cnt)
                {
                    JSONObject boucleObj = array.getJSONObject(cnt);
                    String position = boucleObj.getString("position");
                    String etat = "";
                    String bestmove = "";
                    // These fields are optional, and a missing one leaves "". A missing "position"
                    // throws instead and ends the load in the outer catch, with the steps read so
                    // far kept.
                    try {etat = boucleObj.getString("etat");} catch (JSONException je){}
                    try {bestmove = boucleObj.getString("bestmove");} catch (JSONException je){}
                    if (!"canceled".equals(etat))
                    {
                        listeEtapes.add(position);
                        listeBestMove.add(bestmove);
                    }
                }

                partie.setMode(MODE_JEU_LOCAL);

                resetGrille();
                // Only the board field of this FEN is used by setGrilleFromFen.
                setGrilleFromFen("rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR b - - 0 0", false);

                partie.setTimerNoir("00:00");
                partie.setTimerBlanc("00:00");

                // le chrono ne doit pas défiler !
                long noSeconds = (Long.parseLong(partie.getTimerNoir().substring(0,2))*60 + Long.parseLong(partie.getTimerNoir().substring(3,5)))*1000;
                setTimeWhenStopped(1, -noSeconds);

                long blSeconds = (Long.parseLong(partie.getTimerBlanc().substring(0,2))*60 + Long.parseLong(partie.getTimerBlanc().substring(3,5)))*1000;
                setTimeWhenStopped(2, -blSeconds);

                partie.setJoueurCourant(2);

                if (partie.getJoueurCourant() == 1)
                {
                    startChrono(2);
                    stopChrono(2);
                    startChrono(1);
                }
                else
                {
                    startChrono(1);
                    stopChrono(1);
                    startChrono(2);
                }

                partie.setListePrisesBlancs("");
                partie.setListePrisesNoirs("");
                gv.getPlateau().setListePrisesEffectivesBlancs(partie.getListePrisesBlancs());
                gv.getPlateau().setListePrisesEffectivesNoirs(partie.getListePrisesNoirs());
                gv.setCouleurJoueurCourant(Pion.BLANC);

                conf.openEditor();
                conf.savePreferences("replay", "true");
                conf.commit();
            }
            else
            {
                // With an empty array the replay counters are still reset, but the board and
                // chronos are left as they were.
                Toast.makeText(context, "Pas d'historique pour cette partie", Toast.LENGTH_SHORT).show();
            }
        } catch (JSONException e) {
            Log.e("chargementTraces", e.getMessage());
            Toast.makeText(context, "Désolé, chargement étapes partie en erreur", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Runs on the job's background thread. It queries "Chess_traces" for documents whose
     * libChallenge equals idPartie and appends their JSON to listJson from its current size on.
     * listJson must already exist, which SendSelectTracesJob ensures in onPreExecute. The result
     * is the cursor's match count.
     */
    public int selectChessTracesDB()
    {
        Socle.initDBChess(context);
        DBCursor cursor;

        DBObject query = new QueryBuilder().and("libChallenge").is(idPartie).get();
        cursor = Socle.getDbMongo().getCollection("Chess_traces").find(query);

        int cnt = listJson.size();
        while (cursor.hasNext())
        {
            listJson.put(cnt, cursor.next().toString());
            cnt++;
        }

        int nbPartie = cursor.count();
        return nbPartie;
    }

    /**
     * "datePartie" means item is a dateMaj value. Any other mode, such as "replay", means item is
     * an idPartie. The mode is passed on so SendSelectPartieJob can treat replays apart.
     */
    public void chargementPartie(String mode, String item)
    {
        if ("datePartie".equals(mode))
        {
            datePartie = item;
            idPartie = "";
        }
        else
        {
            idPartie = item;
            datePartie = "";
        }
        new SendSelectPartieJob().execute(mode);
        ((MainActivity)context).sendTrace("Chargement partie : " + item);
    }

    /**
     * Returns the idChallenge of the login's score document that sorts highest on idChallenge, or
     * "" when there is none or the read fails. The cursor is closed in either case.
     */
    private String getLastIdChallenge()
    {
        String idChallenge = "";
        String login = conf.getParamPreferences("login");
        Socle.initDBChess(context);
        DBCursor cursor;

        DBObject query = new QueryBuilder().and("login").is(login).get();
        cursor = Socle.getDbMongo().getCollection("Chess_scores_challenge").find(query).sort(new BasicDBObject("idChallenge",-1));

        try {
            if(cursor.hasNext()) {
                JSONObject jsonObject = new JSONObject(cursor.next().toString());
                idChallenge = jsonObject.getString("idChallenge");
            }
        }
        catch(Exception e)
        {
            System.out.println(e);
        }
        finally
        {
            cursor.close();
        }

        return idChallenge;
    }

    /**
     * Exercise mode returns the dateMaj of every exercise, oldest first. Other modes return the
     * running games where the local player is joueur1 or joueur2, newest first. A document without
     * dateMaj is skipped by the per-document catch.
     */
    private List<String> selectDatesDB()
    {
        List<String> listDates = new ArrayList<>();
        Socle.initDBChess(context);
        DBCursor cursor;
        String champ = "dateMaj";
        DBObject query;
        if (modeJeu == Jeu.MODE_JEU_EXERCICE)
        {
            query = new QueryBuilder().and("status").is("exercice").get();
        }
        else
        {
            String joueur = ((MainActivity)context).getJoueur2();
            query = new QueryBuilder().or(
                    QueryBuilder.start("joueur1").is(joueur).and("status").is("running").get(),
                    QueryBuilder.start("joueur2").is(joueur).and("status").is("running").get()).get();
        }
        int order = modeJeu == Jeu.MODE_JEU_EXERCICE ? 1:-1;
        cursor = Socle.getDbMongo().getCollection("Chess_parties").find(query).sort(new BasicDBObject(champ, order));

        String dateMaj;
        while(cursor.hasNext()) {
            try {
                JSONObject jsonObject = new JSONObject(cursor.next().toString());
                dateMaj = jsonObject.getString(champ);
                listDates.add(dateMaj);
            }
            catch(Exception e)
            {
                System.out.println(e);
            }
        }

        return listDates;
    }

    /**
     * Only running online games where the local player is joueur1 and the given opponent is
     * joueur2 are listed, newest first. Their dateMaj values are later used as game ids.
     */
    private List<String> selectPartiesOnlineDB(String joueurDuel)
    {
        List<String> listGames = new ArrayList<>();
        Socle.initDBChess(context);
        DBCursor cursor;
        String champ = "dateMaj";
        String joueur = ((MainActivity)context).getJoueur2();
        DBObject query = new QueryBuilder().and("joueur1").is(joueur).and("joueur2").is(joueurDuel).and("status").is("running").and("mode").is(MODE_JEU_ONLINE).get();
        int order = -1;

        cursor = Socle.getDbMongo().getCollection("Chess_parties").find(query).sort(new BasicDBObject(champ, order));

        String game;
        while(cursor.hasNext()) {
            try {
                JSONObject jsonObject = new JSONObject(cursor.next().toString());
                game = jsonObject.getString(champ);
                listGames.add(game);
            }
            catch(Exception e)
            {
                System.out.println(e);
            }
        }

        return listGames;
    }

    /**
     * Maps each opening title to its FEN. A repeated title keeps the last one read, and the
     * HashMap order sets the order of the dialog list.
     */
    private HashMap<String,String> selectOuverturesDB()
    {
        HashMap<String,String> listeOuverture = new HashMap<>();
        Socle.initDBChess(context);
        DBCursor cursor;

        cursor = Socle.getDbMongo().getCollection("Chess_ouvertures").find();

        String titre, fen;
        while(cursor.hasNext()) {
            try {
                JSONObject jsonObject = new JSONObject(cursor.next().toString());
                titre = jsonObject.getString("titre");
                fen = jsonObject.getString("fen");
                listeOuverture.put(titre, fen);
            }
            catch(Exception e)
            {
                System.out.println(e);
            }
        }

        return listeOuverture;
    }

    /**
     * Returns the dateMaj of every exercise, ordered by idPartie rather than by date.
     */
    private List<String> selectIdSauvegardesDB()
    {
        List<String> listIds = new ArrayList<>();
        Socle.initDBChess(context);
        DBCursor cursor;
        String champ = "dateMaj";
        DBObject query;
        query = new QueryBuilder().and("status").is("exercice").get();
        cursor = Socle.getDbMongo().getCollection("Chess_parties").find(query).sort(new BasicDBObject("idPartie", 1));

        String dateMaj;
        while(cursor.hasNext()) {
            try {
                JSONObject jsonObject = new JSONObject(cursor.next().toString());
                dateMaj = jsonObject.getString(champ);
                listIds.add(dateMaj);
            }
            catch(Exception e)
            {
                System.out.println(e);
            }
        }

        return listIds;
    }

    /**
     * Runs on the job's background thread. It appends the matching "Chess_parties" documents to
     * listJson and returns their count.
     */
    private int selectDB()
    {
        Socle.initDBChess(context);
        DBCursor cursor;

        DBObject query;
        if (!"".equals(datePartie))
        {
            // Labels picked from the filtered lists carry the "template_" prefix, which is removed
            // before matching on dateMaj.
            if (datePartie.contains("template_"))
            {
                datePartie = datePartie.replace("template_", "");
            }

            query = new QueryBuilder().and("dateMaj").is(datePartie).get();
        }
        else
        {
            query = new QueryBuilder().and("idPartie").is(idPartie).get();
        }
        cursor = Socle.getDbMongo().getCollection("Chess_parties").find(query);

        int cnt = listJson.size();
        while (cursor.hasNext())
        {
            listJson.put(cnt, cursor.next().toString());
            cnt++;
        }

        int nbPartie = cursor.count();
        return nbPartie;
    }

    /**
     * Sets the base so the widget resumes from the stored offset, then records that elapsed time
     * as the start of the turn. For example, an offset of -40000 shows 00:40, and the tick
     * listener then measures overtime from 40 s.
     */
    public void startChrono(int noirBlanc)
    {
        switch (noirBlanc)
        {
            case 1: {
                chrono2.setBase(SystemClock.elapsedRealtime() + timeWhenStoppedNoir);
                lastBaseChronoNoir = SystemClock.elapsedRealtime() - chrono2.getBase();
                chrono2.start();
                break;
            }
            case 2: {
                chrono1.setBase(SystemClock.elapsedRealtime() + timeWhenStoppedBlanc);
                lastBaseChronoBlanc = SystemClock.elapsedRealtime() - chrono1.getBase();
                chrono1.start();
                break;
            }
        }
    }

    /**
     * Stores base minus now, which is minus the elapsed time, so the next startChrono resumes from
     * the same reading.
     */
    public void stopChrono(int noirBlanc)
    {
        long timeWhenStopped;
        switch (noirBlanc)
        {
            case 1: {
                timeWhenStopped = (chrono2.getBase()) - SystemClock.elapsedRealtime();
                timeWhenStoppedNoir = timeWhenStopped;
                chrono2.stop();
                break;
            }
            case 2: {
                timeWhenStopped = (chrono1.getBase()) - SystemClock.elapsedRealtime();
                timeWhenStoppedBlanc = timeWhenStopped;
                chrono1.stop();
                break;
            }
        }
    }

    /**
     * Installs the side's tick listener, then resets its stored time to zero and starts and stops
     * it once. That shows 00:00 and sets its turn start to zero.
     */
    public void initChrono(int noirBlanc)
    {
        switch (noirBlanc)
        {
            case 1: {
                chrono2.setOnChronometerTickListener(
                        new Chronometer.OnChronometerTickListener() {
                            public void onChronometerTick(Chronometer chronometer) {
                                // Hours are split off and left out of the display. For example,
                                // 3725000 ms is 1 h, leaving 125000 ms, which shows "02:05".
                                long elapsedMillis = (SystemClock.elapsedRealtime() - chronometer.getBase());
                                int hours = (int) (elapsedMillis / 3600000);
                                long resteMillis = elapsedMillis - hours * 3600000;
                                int minutes = (int) resteMillis / 60000;
                                int secondes = (int) (resteMillis - minutes * 60000) / 1000;
                                String minutesStr = minutes < 10 ? "0" + minutes : minutes + "";
                                String secondesStr = secondes < 10 ? "0" + secondes : secondes + "";
                                currentTimeNoir = minutesStr + ":" + secondesStr;
                                // In online Blitz only the 5 s limit applies. In every other case
                                // the 45 s warning and 60 s error apply.
                                if ("Blitz".equals(conf.getParamPreferences("modeOnline")) && getMode() == MODE_JEU_ONLINE)
                                {
                                    if (elapsedMillis >= (lastBaseChronoNoir+DELAI_BLITZ))
                                    {
                                        depassementNoir = 2;
                                        // While the duel player is to move, each tick past the
                                        // limit sends the stored score minus one. Sending a
                                        // timeout needs that result to be exactly zero.
                                        if (gv.getJoueurCourant() == gv.getJoueurDuel())
                                        {
                                            int nouveauScore = Integer.parseInt(conf.getParamPreferences("scoreBlitzJoueur1"))-1;
                                            ((MainActivity)context).sendScore(nouveauScore + "");
                                            if (nouveauScore == 0)
                                                ((MainActivity) context).sendTimeout(2);
                                        }
                                    }
                                    else depassementNoir = 0;
                                }
                                else
                                {
                                    // For example, a turn started at 30 s elapsed warns between 75
                                    // s and 90 s and turns red from 90 s on.
                                    if (elapsedMillis > (lastBaseChronoNoir+DELAI_WARNING) && elapsedMillis < (lastBaseChronoNoir+DELAI_ERROR))
                                    {
                                        depassementNoir = 1;
                                    }
                                    else if (elapsedMillis >= (lastBaseChronoNoir+DELAI_ERROR))
                                    {
                                        depassementNoir = 2;
                                    }
                                    else depassementNoir = 0;
                                }
                            }
                        }
                );
                timeWhenStoppedNoir = 0;
                startChrono(noirBlanc);
                stopChrono(noirBlanc);
                break;
            }
            // Same as the black case, but for white: the score comes from "scoreBlitzJoueur2" and
            // the timeout is sent with 1 instead of 2.
            case 2: {
                chrono1.setOnChronometerTickListener(
                        new Chronometer.OnChronometerTickListener() {
                            public void onChronometerTick(Chronometer chronometer) {
                                long elapsedMillis = (SystemClock.elapsedRealtime() - chronometer.getBase());
                                int hours = (int) (elapsedMillis / 3600000);
                                long resteMillis = elapsedMillis - hours * 3600000;
                                int minutes = (int) resteMillis / 60000;
                                int secondes = (int) (resteMillis - minutes * 60000) / 1000;
                                String minutesStr = minutes < 10 ? "0" + minutes : minutes + "";
                                String secondesStr = secondes < 10 ? "0" + secondes : secondes + "";
                                currentTimeBlanc = minutesStr + ":" + secondesStr;
                                if ("Blitz".equals(conf.getParamPreferences("modeOnline")) && getMode() == MODE_JEU_ONLINE)
                                {
                                    if (elapsedMillis >= (lastBaseChronoBlanc+DELAI_BLITZ))
                                    {
                                        depassementBlanc = 2;
                                        if (gv.getJoueurCourant() == gv.getJoueurDuel())
                                        {
                                            int nouveauScore = Integer.parseInt(conf.getParamPreferences("scoreBlitzJoueur2"))-1;
                                            ((MainActivity)context).sendScore(nouveauScore + "");
                                            if (nouveauScore == 0)
                                                ((MainActivity) context).sendTimeout(1);
                                        }
                                    }
                                    else depassementBlanc = 0;
                                }
                                else
                                {
                                    if (elapsedMillis > (lastBaseChronoBlanc+DELAI_WARNING) && elapsedMillis < (lastBaseChronoBlanc+DELAI_ERROR))
                                    {
                                        depassementBlanc = 1;
                                    }
                                    else if (elapsedMillis >= (lastBaseChronoBlanc+DELAI_ERROR))
                                    {
                                        depassementBlanc = 2;
                                    }
                                    else depassementBlanc = 0;
                                }
                            }
                        }
                );
                timeWhenStoppedBlanc = 0;
                startChrono(noirBlanc);
                stopChrono(noirBlanc);
                break;
            }
        }
    }

    /**
     * Removes every mark on the board, whatever the square holds.
     */
    public void clearReperes()
    {
        for(int y=0; y<nbLignes; ++y)
        {
            for(int x=0; x<nbColonnes; ++x)
            {
                if (grille[x][y].isRepere())
                    grille[x][y].removeRepere();
            }
        }
    }

    /**
     * Expands each digit of a FEN row into that many "1"s, so "3pP2" gives "111pP11". Each digit
     * is read as a single character.
     */
    private String explodeLigneFEN(String ligne)
    {
        int max;
        String sequence = "";
        for (int cnt=0 ; cnt < ligne.length(); ++cnt)
        {
            String typePieceStr = ligne.toCharArray()[cnt]+"";
            if (!Character.isDigit(typePieceStr.charAt(0)))
                sequence += typePieceStr;
            else
            {
                max = Integer.parseInt(typePieceStr);
                for (int cnt2=0 ; cnt2 < max; ++cnt2)
                    sequence += "1";
            }
        }
        return sequence;
    }

    public void incNbCoupsJoueur()
    {
        partie.incNbCoupJoueur();
    }

    /**
     * True once the player has made at least as many moves as the challenge allows for the mate.
     */
    public boolean checkNbTourJoueur()
    {
        return partie.getNbCoupsJoueur() >= partie.getNbCoupsMat();
    }

    /**
     * True from the second failed attempt on.
     */
    public boolean checkNbTentativesKO()
    {
        return partie.getNbTentativesKO() >= 2;
    }

    /**
     * Counts challenges played in the "nbChallengesJoues" preference. Starting from 0, three calls
     * raise it to 3 and return false, and the fourth resets it to 0 and returns true. The result
     * is true on every fourth call.
     */
    public boolean checkNbChallengesJoues()
    {
        boolean raz = false;
        int nbChallengesJoues = Integer.parseInt(conf.getParamPreferences("nbChallengesJoues"));
        conf.openEditor();
        if (nbChallengesJoues > 2)
        {
            raz = true;
            conf.savePreferences("nbChallengesJoues", "0");
        }
        else
            conf.savePreferences("nbChallengesJoues", (nbChallengesJoues+1) + "");
        conf.commit();

        return raz;
    }

    /**
     * Counts all the pieces and, among them, the kings.
     */
    public boolean checkRoiSeuls()
    {
        int nbPieces = 0;
        int nbRois = 0;
        boolean gagnant = false;

        for(int y=0; y<nbLignes; ++y)
        {
            for(int x=0; x<nbColonnes; ++x)
            {
                Case casePion = grille[x][y];
                if (!casePion.estVide())
                {
                    ++nbPieces;
                    if (casePion.getPion().getType() == Pion.ROI)
                        nbRois++;
                }
            }
        }
        // True only when exactly two pieces remain and both are kings.
        if (nbPieces == 2 && nbRois == 2)
            gagnant = true;

        return gagnant;
    }

    public void replayPartie(String idPartie)
    {
        chargementTraces(idPartie);
    }

    /**
     * Shows the opening titles and, on "Valider", clears the board and places the pieces of the
     * chosen opening. This works like setGrilleFromFen without turning the board or applying
     * indices. Both chronos are then stopped.
     */
    private AlertDialog dialogChoixOuverture(final HashMap<String,String> listeOuvertures)
    {
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        View argumentsView = layoutInflater.inflate(R.layout.choix_ouverture, null);
        AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        TextView message = (TextView)argumentsView.findViewById(R.id.message);
        message.setText("Choisir une ouverture : ");
        dialog.setView(argumentsView);
        dialog.setTitle("Ouvertures");
        dialog.setCancelable(false);

        final Spinner ouvertures = (Spinner) argumentsView.findViewById(R.id.ouvertures);
        List<String> listeTitres = new ArrayList<>(listeOuvertures.keySet());
        final ArrayAdapter contentAdapterOuverture = new ArrayAdapter(context, android.R.layout.simple_spinner_item, listeTitres);
        contentAdapterOuverture.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        ouvertures.setAdapter(contentAdapterOuverture);
        dialog.setPositiveButton(
                "Valider", new DialogInterface.OnClickListener(){
                    public void onClick(final DialogInterface dialog, final int id) {

                        String titre = ouvertures.getSelectedItem().toString();
                        String fen = listeOuvertures.get(titre);
                        resetGrille();
                        String[] arrayFEN = fen.split(" ")[0].split("/");
                        for (int nb=0 ; nb < arrayFEN.length; nb++)
                        {
                            String ligne = explodeLigneFEN(arrayFEN[nb]);
                            for (int x=0 ; x < ligne.length(); x++)
                            {
                                int typePiece;
                                char typePieceChar = ligne.charAt(x);
                                Case casePion = new Case(x, nb, context);
                                // Uppercase means white and lowercase black. Squares without a
                                // piece keep the empty Case from resetGrille.
                                if ((typePiece = Pion.getTypefromFEN(typePieceChar+"", "GB")) != 0)
                                {
                                    int couleurPion = Character.isUpperCase(typePieceChar) ? Pion.BLANC : Pion.NOIR;
                                    casePion.setType(typePiece);
                                    casePion.setPion(couleurPion, typePiece);

                                    // memorisation case de départ des rois
                                    if (typePiece == Pion.ROI)
                                        Plateau.setCaseDepartRoi(couleurPion, casePion);

                                    grille[x][nb] = casePion;
                                }
                            }
                        }
                        Toast.makeText(context, "Choix : " + titre, Toast.LENGTH_LONG).show();
                        stopChrono(2);
                        stopChrono(1);
                    }
                });
        AlertDialog alertDialog = dialog.create();
        alertDialog.show();
        return alertDialog;
    }

    /**
     * Inserts the document from createDBPartie. flagTask becomes true only when the insert
     * completes, and a timeout or IllegalStateException makes the toast report failure.
     */
    private class SendInsertPartieJob extends AsyncTask<String, Void, String>
    {
        private ProgressDialog pd = new ProgressDialog(context);
        private boolean flagTask = false;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pd.setMessage("Sauvegarde en cours...");
            pd.show();
        }

        @Override
        protected String doInBackground(String... strings)
        {
            try{

                Socle.initDBChess(context);
                DBObject obj = createDBPartie(partie);
                Socle.getDbMongo().getCollection("Chess_parties").insert(obj);
                flagTask = true;
            }
            catch(MongoTimeoutException e) {  }
            catch (IllegalStateException e) { }

            return "SUCCESS";
        }

        @Override
        protected void onPostExecute(String result) {
            if (pd != null) {pd.dismiss();}
            if (flagTask)
                Toast.makeText(context, "Sauvegarde en succès", Toast.LENGTH_SHORT).show();
            else
                Toast.makeText(context, "Sauvegarde en échec", Toast.LENGTH_SHORT).show();
        }

    }
    /**
     * Loads the game that chargementPartie chose into partie, the grid, the chronos and the
     * preferences. The mode string decides whether the game is resumed or replayed.
     */
    private class SendSelectPartieJob extends AsyncTask<String, Void, String>
    {
        ProgressDialog pd = new ProgressDialog(context);
        private String mode = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pd.setMessage("Chargement en cours...");
            pd.show();
            // A new map here means key 0 is the first document of this query and not of an earlier
            // one.
            listJson = new HashMap<>();
        }

        @Override
        protected String doInBackground(String... strings)
        {
            mode = strings[0];
            try{
                selectDB();
            }
            catch(MongoTimeoutException e) {  }
            catch (IllegalStateException e) { }

            return "SUCCESS";
        }

        @Override
        protected void onPostExecute(String result) {

            try {
                // Only the first matching document is used. With no match (or a timeout) the item
                // is null and the JSON constructor throws. The catch then says so and skips the
                // rest of the load, with the grid left as it was.
                String item = listJson.get(0);
                JSONObject jsonObject = new JSONObject(item);
                resetGrille();
                // A replay always plays locally with a 3 s step delay. Other loads take the saved
                // mode.
                if ("replay".equals(mode))
                {
                    partie.setMode(MODE_JEU_LOCAL);
                    conf.openEditor();
                    conf.savePreferences("delai_replay", 3+"");
                    conf.commit();
                }
                else
                {
                    partie.setMode(Integer.parseInt(jsonObject.getString("mode")));
                }
                // An exercise is always played by the logged-in user, whoever saved it.
                if (partie.getMode() == MODE_JEU_EXERCICE)
                {
                    String joueur = conf.getParamPreferences("login");
                    partie.setJoueur1(joueur);
                }
                else
                {
                    partie.setJoueur1(jsonObject.getString("joueur1"));
                }
                partie.setJoueur2(jsonObject.getString("joueur2"));
                partie.setCouleurJoueur1(Integer.parseInt(jsonObject.getString("couleurJoueur1")));
                partie.setCouleurJoueur2(Integer.parseInt(jsonObject.getString("couleurJoueur2")));
                if ("replay".equals(mode))
                {
                    partie.setTimerNoir("00:00");
                    partie.setTimerBlanc("00:00");
                }
                else
                {
                    partie.setTimerNoir(jsonObject.getString("timerNoir"));
                    partie.setTimerBlanc(jsonObject.getString("timerBlanc"));
                }
                partie.setCouleurHaut(Integer.parseInt(jsonObject.getString("couleurPionHaut")));
                // Optional field: when it is missing, partie's reference squares stay as they
                // were.
                try {partie.setListeCasesReperes(jsonObject.getString("listeCasesReperes"));}catch(Exception e){}
                partie.setNivIA(jsonObject.getInt("nivIA"));

                if (partie.getMode() != MODE_JEU_ONLINE)
                {
                    conf.openEditor();
                    // Only the auto mode, the one left once online is excluded here, also saves
                    // the level label and current level.
                    if (partie.getMode() != MODE_JEU_EXERCICE && partie.getMode() != MODE_JEU_LOCAL)
                    {
                        conf.savePreferences("libNiveauIA", IA.getLibelleNiveauIA(partie.getNivIA()+""));
                        conf.savePreferences("niveauCurrent", partie.getNivIA()+"");
                    }
                    conf.savePreferences("niveauIA", partie.getNivIA()+"");
                    conf.commit();
                }

                // The board is turned by 180 degrees only online, when the duel player's colour is
                // the one at the top.
                boolean pionHaut = false;

                if (partie.getMode() == MODE_JEU_ONLINE && gv.getJoueurDuel() == partie.getCouleurHaut())
                    pionHaut = true;

                int joueurCourant = 0;

                if (partie.getMode() == MODE_JEU_AUTO || partie.getMode() == MODE_JEU_EXERCICE)
                {
                    // toujours le joueur blanc
                    partie.setJoueurCourant(2);
                    modeJeu = partie.getMode();
                }
                else
                {
                    // Local and online games resume with the side saved in the document.
                    joueurCourant = Integer.parseInt(jsonObject.getString("joueurCourant"));
                    partie.setJoueurCourant(joueurCourant);
                }
                String fen = "";
                try{fen = jsonObject.getString("fen");}catch(Exception e){}
                String idPartie = jsonObject.getString("idPartie");
                if (!"".equals(fen))
                {
                    String[] lib = idPartie.split("_");
                    // Replaying a saved game that is not a template starts from the initial
                    // position. Templates and non-replay loads use their own FEN.
                    if ("replay".equals(mode) && !"template".equals(lib[0]))
                    {
                        fen = "rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR b - - 0 0";
                        setGrilleFromFen(fen, pionHaut);
                    }
                    else    // cases repères : seulement si pas de replay ou si challenge
                    {
                        setGrilleFromFen(fen, pionHaut);
                        Vector<Partie.Coord> listCases = partie.getListeCasesReperes();
                        if (!listCases.isEmpty())
                        {
                            int ligDep, colDep;
                            int ligDep2, colDep2;
                            Partie.Coord case_d = listCases.get(0);
                            Partie.Coord case_f = listCases.get(1);
                            colDep = case_d.getX();
                            ligDep = case_d.getY();
                            colDep2 = case_f.getX();
                            ligDep2 = case_f.getY();
                            // The reference squares are mirrored with 7 - x and 7 - y when black
                            // is to move without a turned board, or white is to move with one.
                            // When the list is non-empty it must hold two entries.
                            if ((!pionHaut && partie.getJoueurCourant() == 1) ||
                                    (pionHaut && partie.getJoueurCourant() == 2))
                            {
                                colDep = 7-colDep;
                                ligDep = 7-ligDep;
                                colDep2 = 7-colDep2;
                                ligDep2 = 7-ligDep2;
                            }
                            grille[colDep][ligDep].setRepere(Plateau.largeurCaseFinale, Plateau.hauteurCaseFinale);
                            grille[colDep2][ligDep2].setRepere(Plateau.largeurCaseFinale, Plateau.hauteurCaseFinale);
                        }
                    }
                }
                else
                {
                    // Without a FEN the board comes from the "positions" array that createDBPartie
                    // writes. Squares not listed keep the empty Case from resetGrille.
                    JSONArray positions = jsonObject.getJSONArray("positions");
                    for(int nb=0 ; nb < positions.length(); nb++)
                    {
                        int x = positions.getJSONObject(nb).getInt("x");
                        int y = positions.getJSONObject(nb).getInt("y");
                        // When the board is turned, each stored coordinate is mirrored with 7 - x
                        // and 7 - y.
                        if (pionHaut)
                        {
                            x = 7-x;
                            y = 7-y;
                        }
                        Case pionCase = new Case(x, y, context);
                        int typePiece = positions.getJSONObject(nb).getInt("piece");
                        // Piece 0 marks an empty square that is stored only because it carries a
                        // mark.
                        if (typePiece != 0)
                        {
                            int couleurPion = positions.getJSONObject(nb).getInt("couleur");
                            pionCase.setType(typePiece);
                            pionCase.setPion(couleurPion, typePiece);
                            if (typePiece == Pion.ROI)
                                Plateau.setCaseDepartRoi(couleurPion, pionCase);
                        }
                        if (positions.getJSONObject(nb).getBoolean("repere"))
                            pionCase.setRepere(Plateau.largeurCaseFinale, Plateau.hauteurCaseFinale);

                        pionCase.setXY(x, y);
                        grille[x][y] = pionCase;
                        if ("on".equals(conf.getParamPreferences("switchIndices")))
                            grille[x][y].setIndice();
                    }
                }

                if (modeJeu == MODE_JEU_ONLINE && partie.getMode() == MODE_JEU_ONLINE)
                    setMode(partie.getMode());
                else
                    setMode(modeJeu); // on maintient ce mode qui peut être différent (replay par exemple)


                // The side to move goes both to the view and to the "joueurCourant" preference.
                gv.setCouleurJoueurCourant(partie.getJoueurCourant());
                conf.openEditor();
                conf.savePreferences("joueurCourant", partie.getJoueurCourant() + "");
                conf.commit();
                gv.setFlagDebutPartie(false);

                // The saved mm:ss timers become negative offsets. For example, "02:30" gives (2*60
                // + 30)*1000 = 150000, stored as -150000, so the chrono resumes at 02:30.
                long noSeconds = (Long.parseLong(partie.getTimerNoir().substring(0,2))*60 + Long.parseLong(partie.getTimerNoir().substring(3,5)))*1000;
                setTimeWhenStopped(1, -noSeconds);

                long blSeconds = (Long.parseLong(partie.getTimerBlanc().substring(0,2))*60 + Long.parseLong(partie.getTimerBlanc().substring(3,5)))*1000;
                setTimeWhenStopped(2, -blSeconds);

                // The side not to move is started and stopped once so its widget shows the saved
                // time. Only the side to move keeps running.
                if (partie.getJoueurCourant() == 1)
                {
                    startChrono(2);
                    stopChrono(2);
                    startChrono(1);
                }
                else
                {
                    startChrono(1);
                    stopChrono(1);
                    startChrono(2);
                }

                partie.setListePrisesBlancs(jsonObject.getString("listePrisesBlancs"));
                partie.setListePrisesNoirs(jsonObject.getString("listePrisesNoirs"));
                gv.getPlateau().setListePrisesEffectivesBlancs(partie.getListePrisesBlancs());
                gv.getPlateau().setListePrisesEffectivesNoirs(partie.getListePrisesNoirs());

                conf.openEditor();

                switch (modeJeu)
                {
                    case MODE_JEU_LOCAL:
                    case MODE_JEU_EXERCICE: {

                        // For template ids, the fourth underscore-separated part is passed to
                        // setNbCoupMat, and the id is stored as the current challenge.
                        String[] libEnd = idPartie.split("_");
                        if ("template".equals(libEnd[0]))
                        {
                            partie.setNbCoupMat(libEnd[3]);
                            partie.setNbCoupJoueur(0);
                            conf.savePreferences("libChallenge", idPartie);
                            conf.savePreferences("nivChallenge", partie.getNbCoupsMat()+"");
                        }
                        break;
                    }
                    case MODE_JEU_AUTO: {
                        conf.savePreferences("idPartie", idPartie);
                        break;
                    }
                    case MODE_JEU_ONLINE: {
                        conf.savePreferences("idPartieOnline", idPartie);
                        break;
                    }
                }
                // "mvtMat" is cleared to "0" on every successful load.
                conf.savePreferences("mvtMat", "0");
                conf.commit();
                // The move counter is taken from the sixth FEN field.
                nbTourIA = Integer.parseInt(fen.split(" ")[5]);
            }

            catch(Exception e) {
                e.printStackTrace();
                // The toast appears only when the query found nothing. Other failures are only
                // printed.
                if (listJson.get(0) == null)
                    Toast.makeText(context, "Chargement impossible", Toast.LENGTH_SHORT).show();
            }

            // idPartie here is the Jeu field set by chargementPartie, because the local variable
            // of the same name is out of scope. It starts the trace load for the replay.
            if ("replay".equals(mode))
            {
                replayPartie(idPartie);
            }

            int joueurDuel = Integer.parseInt(conf.getParamPreferences("joueurDuel"));
            final String room = conf.getParamPreferences("roomDuel");
            // Online, when the remote player is to move, the current player and their time offset
            // are sent to the room after 3 s.
            if (modeJeu == MODE_JEU_ONLINE && partie.getJoueurCourant() == joueurDuel)
            {
                final long timeWhenStopped = getTimeWhenStopped(partie.getJoueurCourant());
                Handler mHandler = new Handler();
                mHandler.postDelayed(new Runnable() {
                    public void run() {
                        ((MainActivity) context).sendSetJoueur(
                                room,
                                partie.getJoueurCourant(),
                                timeWhenStopped);
                    }
                }, 3000L);
            }
            if (pd != null) {pd.dismiss();}
        }

    }

    /**
     * Fetches the dates in the background, keeping both the full list and the filtered list. The
     * full list is indexed by the stored challenge position, and the filtered list is shown in the
     * dialog.
     */
    private class SendDatesSauvegardeJob extends AsyncTask<String, Void, String>
    {
        private String type;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... strings)
        {
            type = strings[0];
            try{

                listeChoixDates = selectDatesDB();
                listeChoixDatesFiltree = filtreListeChoixDates(listeChoixDates);
            }
            catch(MongoTimeoutException e) {  }

            return "SUCCESS";
        }

        @Override
        protected void onPostExecute(String result) {
            // In exercise mode, "item" loads the challenge at the stored index directly when the
            // index is within the list. Otherwise it reports that no challenge is left and shows
            // MainActivity's dialog.
            if (modeJeu == Jeu.MODE_JEU_EXERCICE && "item".equals(type))
            {
                String idChallenge = conf.getParamPreferences("idChallenge");
                if (Integer.parseInt(idChallenge) < listeChoixDates.size())
                    chargementPartie("datePartie", listeChoixDates.get(Integer.parseInt(idChallenge)));
                else
                {
                    Toast.makeText(context, "Aucun challenge disponible...", Toast.LENGTH_SHORT).show();
                    ((MainActivity)context).showDialog();
                }
            }
            else
                dialogChoixDate(listeChoixDatesFiltree);
        }
    }

    /**
     * Shows the running online games against the given opponent, or a toast when there are none.
     */
    private class SendSelectPartiesOnlineJob extends AsyncTask<String, Void, String>
    {
        private ProgressDialog pd = new ProgressDialog(context);
        private String joueurDuel;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pd.setMessage("Chargement parties online en cours...");
            pd.show();
        }

        @Override
        protected String doInBackground(String... strings)
        {
            joueurDuel = strings[0];
            try{

                listePartiesOnline = selectPartiesOnlineDB(joueurDuel);
            }
            catch(MongoTimeoutException e) {  }

            return "SUCCESS";
        }

        @Override
        protected void onPostExecute(String result) {
            if (pd != null) {pd.dismiss();}
            if (listePartiesOnline.size() > 0)
            {
                dialogChoixPartieOnline(listePartiesOnline, joueurDuel);
            }
            else
                Toast.makeText(context, "Aucune partie online en cours !", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The dialog opens even when the query fails, with whatever opening list is held at that
     * point.
     */
    private class SendOuverturesJob extends AsyncTask<String, Void, String>
    {
        private String type;
        private ProgressDialog pd = new ProgressDialog(context);
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pd.setMessage("Chargement ouvertures...");
            pd.show();
        }

        @Override
        protected String doInBackground(String... strings)
        {
            type = strings[0];
            try{

                listeOuvertures = selectOuverturesDB();
            }
            catch(MongoTimeoutException e) {  }

            return "SUCCESS";
        }

        @Override
        protected void onPostExecute(String result) {
            if (pd != null) {pd.dismiss();}
            dialogChoixOuverture(listeOuvertures);
        }
    }
    /**
     * Lists the exercise saves up to the player's last challenge, then lets one be chosen for
     * replay through dialogIdSauvegardes.
     */
    public class SendIdTracesSauvegardeJob extends AsyncTask<String, Void, String>
    {
        private String type;
        private ProgressDialog pd = new ProgressDialog(context);
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pd.setMessage("Chargement sauvegardes...");
            pd.show();
        }

        @Override
        protected String doInBackground(String... strings)
        {
            type = strings[0];
            try{

                listeIdSauvegardes = filtreListeChoixDates(selectIdSauvegardesDB());
            }
            catch(MongoTimeoutException e) {  }

            return "SUCCESS";
        }

        @Override
        protected void onPostExecute(String result) {
            if (pd != null) {pd.dismiss();}
            dialogIdSauvegardes(listeIdSauvegardes);
        }
    }

    /**
     * Starts SendIdTracesSauvegardeJob, so the list of saves comes back in its own dialog.
     */
    public void execReplayFromListe()
    {
        new SendIdTracesSauvegardeJob().execute("");
    }

    /**
     * Loads the challenge at the stored "idChallenge" index from the listeChoixDates fetched by
     * restoreJeu. Past the end of that list, the "all" challenge mode congratulates the player and
     * notifies their friends with the number of challenges done.
     */
    public void nextChallenge()
    {
        String idChallenge = conf.getParamPreferences("idChallenge");
        if (Integer.parseInt(idChallenge) < listeChoixDates.size())
            chargementPartie("datePartie", listeChoixDates.get(Integer.parseInt(idChallenge)));
        else
        {
            String modeChallenge = conf.getParamPreferences("modeChallenge");
            if ("all".equals(modeChallenge))
            {
                int cnt = Integer.parseInt(idChallenge);
                String message = "Félicitations, vous avez terminé les " + cnt + " challenges !";
                Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                String login = conf.getParamPreferences("login");
                String notification = login + " a terminé les " + cnt + " challenges !";
                ((MainActivity) context).sendNotificationToFriends(notification);
            }
        }
    }

    /**
     * Loads the trace positions of one game for replay. The replay state is reset on the UI thread
     * before the query starts, so the steps of an earlier replay do not mix in.
     */
    private class SendSelectTracesJob extends AsyncTask<String, Void, String>
    {
        ProgressDialog pd = new ProgressDialog(context);

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pd.setMessage("Chargement étapes de la partie...");
            pd.show();
            listJson = new HashMap<>();
            listeEtapes = new ArrayList<>();
            numEtape = 0;
            cntReplayBlanc = 1;
            cntReplayNoir = 1;
        }

        @Override
        protected String doInBackground(String... strings)
        {
            try{

                selectChessTracesDB();

            }
            catch(MongoTimeoutException e) {  }
            catch (IllegalStateException e) { }

            return "SUCCESS";
        }

        @Override
        protected void onPostExecute(String result) {

            try {
                String libEtape;
                // Keys are read from 0 up in cursor order. A document that fails to parse ends the
                // list at that point.
                for (int cnt=0; cnt < listJson.size(); ++cnt)
                {
                    String item = listJson.get(cnt);

                    JSONObject jsonObject = new JSONObject(item);
                    libEtape = jsonObject.getString("position");
                    listeEtapes.add(libEtape);
                }
            }

            catch(Exception e) {
                e.printStackTrace();
            }

            if (pd != null) {pd.dismiss();}

            // The "replay" preference is set even when no step was found.
            conf.openEditor();
            conf.savePreferences("replay", "true");
            conf.commit();
        }

    }

    /**
     * Fills every square with a new empty Case. Indices are not reapplied here.
     */
    public void resetGrille()
    {
        for(int y=0; y<nbLignes; ++y)
        {
            for(int x=0; x<nbColonnes; ++x)
            {
                grille[x][y] = new Case(x, y, context);
            }
        }
    }

    /**
     * Turns FEN rows by 180 degrees. The row order is reversed, then each row is written
     * backwards, so "RNBQKBNR" becomes "RNBKQBNR".
     */
    private String[] retournementPlateau(String[] tabFEN)
    {
        // Arrays.asList is backed by tabFEN, so Collections.reverse reorders the array itself.
        List<String> lstInverse = Arrays.asList(tabFEN);
        Collections.reverse(lstInverse);
        tabFEN = lstInverse.toArray(new String[0]);

        // inverser chaque ligne
        for (int i=0; i<tabFEN.length; i++)
        {
            String chn = tabFEN[i];
            String strReverse = "";
            // Prepends each character in turn, which builds the row in reverse order.
            for (int cnt=0; cnt<chn.length(); cnt++)
            {
                strReverse = chn.charAt(cnt) + strReverse;
            }
            tabFEN[i] = strReverse;
        }

        return tabFEN;
    }
}
