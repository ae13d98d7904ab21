package com.zenvitix.chess;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.os.Handler;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.Chronometer;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import java.util.Vector;

/**
 * Keeps the board geometry in screen pixels, the selected start and arrival squares, the
 * reachable-square lists, the king squares and the check flags, and draws board, texts and
 * captures. Colours are 2 for white and 1 for black throughout.
 */
public class Plateau {
	
	/**
	 * Static so the static pixel mappings can use them; they hold the values of the latest
	 * initVariables call.
	 */
	protected static float scale;
	protected static int decalageX, decalageY;
	private Bitmap bitmapTableau;
	private Bitmap buttonHelp;
	private Bitmap buttonPause;
	private Bitmap buttonPlay;
	private static final int nbLignes = 8;
	private static final int nbColonnes = 8;
	private float hauteurPlateau;
	private float largeurPlateau;
	private float hauteurEcran;
	private float largeurEcran;
	private static float hauteurPlateauFinale;
	private static float largeurPlateauFinale;
	protected static float hauteurCaseFinale;
	protected static float largeurCaseFinale;
	private Vector<String> listePrisesEffectivesBlancs;
	private Vector<String> listePrisesEffectivesNoirs;
	private Case choixDepart;
	private Case choixArrivee;
	/**
	 * Static and overwritten by each constructor. Several calls cast it to MainActivity, so the
	 * view must belong to one.
	 */
	private static Context context;
	private Jeu jeu;
	private Vector<Case> listeCasesPossibles;
	private Vector<Case> listeCasesPossiblesPrises;
	private boolean echecAuRoiBlanc = false;
	private boolean echecAuRoiNoir = false;
	/**
	 * Static and shared; set through addPionCase, setCaseDepartRoi, movePion or changePion before
	 * any check test reads them.
	 */
	private static Case caseRoiBlanc, caseRoiNoir;
	/**
	 * Colour of the side on rows 0 and 1; its pawns move toward row 7.
	 */
	private int couleurPionHaut = Pion.NOIR;
	private Score score;
	private Score scoreIA;
	private GameView gv;
	private Chronometer chrono1;
	private Chronometer chrono2;
	private Config conf;

	public Plateau(GameView gv, Chronometer chrono1, Chronometer chrono2) {

		this.chrono1 = chrono1;
		this.chrono2 = chrono2;
		context = gv.getContext();
		this.gv = gv;

		// *************************************
		// Initialisation des paramètres
		// **********************************
		conf = new Config(context);
		// Chargement des préférences
		conf.ReadProperties(context);

		// Two scores stored in the preferences under "score" and "scoreIA".
		score = new Score(conf, "score");
		scoreIA = new Score(conf, "scoreIA");

		initVariables();
	}
	
	public int getCouleurPionHaut() {
		return couleurPionHaut;
	}

	public boolean getEchecs() {
		
		return (echecAuRoiBlanc || echecAuRoiNoir);
	}
	
	public Score getScore() {
		
		return score;
	}
	
	/**
	 * Player 2 always gets the human score. Player 1 gets the IA score only in mode 2 and 0
	 * otherwise; addScore and soustractScore follow the same rule.
	 */
	public int getScore(int joueurCourant) {
		
		int scoreReel = 0;
		
		switch (joueurCourant) {
		case GameView.joueur1:
			if (getJeu().getMode() == Jeu.MODE_JEU_AUTO) {
				scoreReel = scoreIA.get();
			}
			break;
		case GameView.joueur2:
			scoreReel = score.get();
			break;			
		}		
		
		return scoreReel;
	}
	
	public Jeu getJeu() {
		
		return jeu;
	}
	
	/**
	 * In duel mode the colour comes from the preference joueurDuel, which must parse as an int.
	 */
	public int getCouleurJoueur2() {
		
		if (jeu.getMode() == Jeu.MODE_JEU_ONLINE) {
			return Integer.parseInt(conf.getParamPreferences("joueurDuel"));
		} else {
			return Pion.BLANC;
		}
	}
	
	// la couleur du premier joueur est la couleur opposée à celle du deuxième joueur
	// sauf si l'adversaire est une IA, alors la couleur du premier joueur est 
	// toujours blanche
	public int getCouleurJoueur1() {
		
		if (jeu.getMode() == Jeu.MODE_JEU_ONLINE && getCouleurJoueur2() == Pion.BLANC) {
			return Pion.NOIR;
		} else {			
			return Pion.BLANC;
		}		
	}

	public Case getChoixDepart() {

		return choixDepart;
	}

	public Case getChoixArrivee() {

		return choixArrivee;
	}

	/**
	 * Each entry is followed by a space, so there is "" for none and "P C " for two. The setter
	 * splits this back.
	 */
	public String getListePrisesEffectivesBlancs() {

		String prises = "";
		for (int i = 0; i < listePrisesEffectivesBlancs.size(); i++) {
			prises += listePrisesEffectivesBlancs.get(i) + " ";
		}
		return prises;
	}

	public String getListePrisesEffectivesNoirs() {

		String prises = "";
		for (int i = 0; i < listePrisesEffectivesNoirs.size(); i++) {
			prises += listePrisesEffectivesNoirs.get(i) + " ";
		}
		return prises;
	}

	public Vector<Case> getListeCasesPossibles() {

		return listeCasesPossibles;
	}
	
	public Vector<Case> getListeCasesPossiblesPrises() {

		return listeCasesPossiblesPrises;
	}

	public void setCouleurPionHaut(int couleur) {

		this.couleurPionHaut = couleur;
	}

	// créer un cadre autour de la case qu'on a choisi
	public void setChoixDepart(int x, int y, String action) {

		// récupérer la case concernée
		Case caseChoisie = jeu.getCase(x, y);

		jeu.clearReperes();

		caseChoisie.setChoix(true);
		caseChoisie.setRepere(largeurCaseFinale, hauteurCaseFinale);

		if (choixDepart != null) {
			if (choixDepart != caseChoisie) {
				// decocher la case de départ
				choixDepart.setChoix(false);
			}
		}

		choixDepart = caseChoisie;

	}
	
	// Afficher le "repère" pour la case demandée pour afficher le meilleur
	// coup proposé
	public void setRepereBestMove(int x, int y) {

		// récupérer la case concernée
		Case caseChoisie = jeu.getCase(x, y);

		caseChoisie.setRepere(largeurCaseFinale, hauteurCaseFinale);
		caseChoisie.getRepere().setTypeCadre(1);
	}
	
	public void setRepereCheckBestMove(int x, int y) {

		// récupérer la case concernée
		Case caseChoisie = jeu.getCase(x, y);

		caseChoisie.setRepere(largeurCaseFinale, hauteurCaseFinale);
		caseChoisie.getRepere().setTypeCadre(4);
	}

	// affichage des positions possibles
	public void setReperePositionsPossibles(boolean afficher) {
		
		for (Case caseChoisie : listeCasesPossibles ) {

			if (afficher) {
				
				caseChoisie.setRepere(largeurCaseFinale, hauteurCaseFinale);
				caseChoisie.getRepere().setTypeCadre(2);
				
			} else {

				caseChoisie.removeRepere();
			}
		}
		
		// affichage des positions possibles avec prise
		for (Case caseChoisie : listeCasesPossiblesPrises ) {

			if (afficher) {
				
				caseChoisie.setRepere(largeurCaseFinale, hauteurCaseFinale);
				caseChoisie.getRepere().setTypeCadre(3);
				
			} else {

				caseChoisie.removeRepere();
			}
		}		

	}

	/**
	 * Unlike setChoixDepart, existing markers are kept, so the start frame stays visible.
	 */
	public void setChoixArrivee(int x, int y) {

		// récupérer la case concernée
		Case caseChoisie = jeu.getCase(x, y);

		caseChoisie.setChoix(true);
		caseChoisie.setRepere(largeurCaseFinale, hauteurCaseFinale);

		if (choixArrivee != null) {
			if (choixArrivee != caseChoisie) {
				// decocher la case d'arrivée
				choixArrivee.setChoix(false);
			}
		}

		choixArrivee = caseChoisie;

	}

	public void setListePrisesEffectivesBlancs(String listePrises) {

		Vector<String> listePrisesEffectivesBlancs = new Vector<String>();
		// split drops trailing empty strings, so "P C " gives two entries, but an empty string
		// gives one empty entry, which is not added.
		String[] prises = listePrises.split(" ");
		for (int i = 0; i < prises.length; i++) {
			if (!prises[i].isEmpty()) listePrisesEffectivesBlancs.add(prises[i]);
		}
		this.listePrisesEffectivesBlancs = listePrisesEffectivesBlancs;
	}

	public void setListePrisesEffectivesNoirs(String listePrises) {

		Vector<String> listePrisesEffectivesNoirs = new Vector<String>();
		String[] prises = listePrises.split(" ");
		for (int i = 0; i < prises.length; i++) {
			if (!prises[i].isEmpty()) listePrisesEffectivesNoirs.add(prises[i]);
		}
		this.listePrisesEffectivesNoirs = listePrisesEffectivesNoirs;
	}

	/**
	 * 2 sets the white king, any other value the black one.
	 */
	public static void setCaseDepartRoi(int couleurRoi, Case cas) {

		if (couleurRoi == Pion.BLANC) {
			caseRoiBlanc = cas;
		} else {
			caseRoiNoir = cas;
		}
	}

	public void addScore(int joueurCourant, int score) {
		
		switch (joueurCourant) {
		case GameView.joueur1:
			if (getJeu().getMode() == Jeu.MODE_JEU_AUTO) {
				scoreIA.add(score);
			}
			break;
		case GameView.joueur2:				
			this.score.add(score);
			break;			
		}
	}
	
	public void resetScoreIA() {
		
		scoreIA.reset();
	}
	
	public void soustractScore(int joueurCourant, int score) {
		
		switch (joueurCourant) {
		case GameView.joueur1:
			if (getJeu().getMode() == Jeu.MODE_JEU_AUTO) {
				scoreIA.soustract(score);
			}
			break;
		case GameView.joueur2:				
			this.score.soustract(score);
			break;			
		}		
	}	
	
	/**
	 * "0" selects plateau02; any other value is looked up by name among this package's drawables.
	 * initVariables reads the bitmap size right after this call.
	 */
	public void refreshPlateau() {	
		
		String tablePref = conf.getParamPreferences("plateau");
		int tableau;
		
		if (!"0".equals(tablePref)) {

			// chargement du tableau sélectionné avec ce nom-là
			tableau = context.getResources().getIdentifier(tablePref, "drawable", context.getPackageName());
		} else {

			// sinon, tableau par défaut
			tableau = R.drawable.plateau02;
		}

		// tableau de jeu
		bitmapTableau = BitmapFactory.decodeResource(gv.getResources(), tableau);		
	}

	/**
	 * The positions of help, pause and play are repeated in estHelp, estPause and estPlay; change
	 * both sides together. Landscape example: a board of 800x800 with decalageX 240 puts help at x
	 * 1140, y 650.
	 */
	public void affichageHelp(Canvas canvas) {
				
		buttonHelp = BitmapFactory.decodeResource(gv.getResources(), R.drawable.help);

		int posX = 0, posY = 0;

		if (!"portrait".equals(conf.getParamPreferences("modeEcran"))) {
			posX = (int) largeurPlateauFinale + Plateau.decalageX + 100;
			posY = (int) hauteurPlateauFinale - 150;
		} else {
			posX = (int) largeurPlateauFinale - 150;
			posY = (int) hauteurPlateauFinale + decalageY + 100;
		}

		canvas.drawBitmap(buttonHelp, posX, posY, null);
	}	
	
	public void affichagePause(Canvas canvas) {

		buttonPause = BitmapFactory.decodeResource(gv.getResources(),
				R.drawable.pause);

		int posX = 0, posY = 0;

		if (!"portrait".equals(conf.getParamPreferences("modeEcran"))) {
			posX = (int) largeurPlateauFinale + Plateau.decalageX + 100;
			posY = (int) hauteurPlateauFinale - 150;
		} else {
			posX = (int) largeurPlateauFinale / 2 - 100;
			posY = (int) hauteurPlateauFinale + decalageY + 120;
		}

		canvas.drawBitmap(buttonPause, posX, posY, null);
	}

	public void affichagePlay(Canvas canvas) {

		buttonPlay = BitmapFactory.decodeResource(gv.getResources(),
				R.drawable.play);

		int posX = 0, posY = 0;

		if (!"portrait".equals(conf.getParamPreferences("modeEcran"))) {
			posX = (int) largeurPlateauFinale + Plateau.decalageX + 150;
			posY = (int) hauteurPlateauFinale - 150;
		} else {
			posX = (int) largeurPlateauFinale / 2 + 100;
			posY = (int) hauteurPlateauFinale + decalageY + 120;
		}
		
		canvas.drawBitmap(buttonPlay, posX, posY, null);
	}

	/**
	 * Builds a fresh Jeu, so the board restarts. The view must already have a size: with 0 the
	 * scale is 0 and every square width becomes 0.
	 */
	public void initVariables() {

		jeu = new Jeu(nbLignes, nbColonnes, context, gv);
		// chrono1 runs for colour 2 (white) and chrono2 for colour 1 (black).
		jeu.setChronos(chrono1, Pion.BLANC);
		jeu.setChronos(chrono2, Pion.NOIR);

		// The board bitmap must be loaded before its size is read below.
		refreshPlateau();
				
		// hauteur/largeur en pixels du plateau i.e. chargement des dimensions du
		// plateau
		hauteurPlateau = bitmapTableau.getHeight();
		largeurPlateau = bitmapTableau.getWidth();

		// hauteur/largeur de l'écran du device
		hauteurEcran = gv.getHeight();
		largeurEcran = gv.getWidth();

		// calcul de l'échelle à appliquer pour redimensionner le plateau à
		// l'écran
		if ((hauteurEcran - hauteurPlateau) > (largeurEcran - largeurPlateau)) {
			// The side with less spare room sets the scale, so the board fits both ways. Example:
			// screen 1080x1920 and board 1000x1000 leave 920 in height and 80 in width, so scale
			// is 1.08. That gives a 1080x1080 board, decalageX 0, decalageY 420 and squares of 135
			// px.
			scale = largeurEcran / largeurPlateau;
		} else {
			scale = hauteurEcran / hauteurPlateau;
		}

		// redimensionnement du plateau
		hauteurPlateauFinale = Math.round(hauteurPlateau * scale);
		largeurPlateauFinale = Math.round(largeurPlateau * scale);

		// correction décalage pour centrer le Plateau à l'écran
		decalageX = (int) ((largeurEcran - largeurPlateauFinale) * 0.5);
		decalageY = (int) ((hauteurEcran - hauteurPlateauFinale) * 0.5);		

		// on remet à 0 tout ce qui est impacté
		listePrisesEffectivesBlancs = new Vector<String>();
		// Only captures and check flags are reset. The king squares and the start and arrival
		// squares keep their values.
		listePrisesEffectivesNoirs = new Vector<String>();
		echecAuRoiNoir = false;
		echecAuRoiBlanc = false;		

		// dimensions en pixels d'une case du plateau
		hauteurCaseFinale = hauteurPlateauFinale / nbLignes;
		// Square sizes stay float, but the pixel mappings truncate them. Example: 1084/8 = 135.5
		// is used as 135, so column 7 starts 3.5 px before the board's own grid.
		largeurCaseFinale = largeurPlateauFinale / nbColonnes;

	}

	public void afficherPlateau(Canvas canvas) {

		Rect dst = new Rect(decalageX, decalageY, (int)(largeurPlateauFinale) + decalageX,
				(int)(hauteurPlateauFinale) + decalageY);

		canvas.drawBitmap(bitmapTableau, null, dst, null);

	}

	/**
	 * Draws the two player lines at y 85 and 85+ecartY and the message at 85+2*ecartY; colour 2 is
	 * white and 1 is black. In mode 3 the current player comes from the preference joueurCourant,
	 * in modes 1, 2 and 4 from gv.
	 */
	public void affichageTextes(Canvas canvas, boolean finPartie) {

		String texte;
		Paint scorePaint;

		scorePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		scorePaint.setColor(Color.BLACK);
		scorePaint.setTextSize(context.getResources().getDimensionPixelSize(
				R.dimen.myFontSize));
		scorePaint.setShadowLayer(1f, 0f, 1f, Color.DKGRAY);

		// trouver quel est le joueur courant, blanc (2) ou noir (1) en faisant
		// attention
		// si le mode est le mode duel (mode 3)
		int joueurCourant = Integer.parseInt(conf
				.getParamPreferences("joueurCourant"));

		// écart en pixels
		int ecartX = context.getResources().getDimensionPixelSize(
				R.dimen.ecartX);
		int ecartY = context.getResources().getDimensionPixelSize(
				R.dimen.ecartY);

		// bas et bord droit du plateau
		float basPlateau = (hauteurPlateauFinale + decalageY);
		float largeur = (largeurPlateauFinale + decalageX);
		
		// ****************************************
		// *** Affichage de la légende ************		
		texte = "" + jeu.getMsgModeCourt();
		Rect bounds = new Rect();
		scorePaint.getTextBounds(texte, 0, texte.length(), bounds);

		// définition des joueurs
		int joueur1, joueur2;
		String label1, label2;
		String tempsJoueur1, tempsJoueur2;
		
		int couleurJoueur1 = getCouleurJoueur1();
		
		// les joueurs blancs et noirs ayant inversés
		if (couleurJoueur1 == Pion.NOIR) {			
			// The blitz time keys swap with the colours, so tempsJoueur1 always goes on the first
			// line.
			tempsJoueur1 = conf.getParamPreferences("scoreBlitzJoueur1");
			tempsJoueur2 = conf.getParamPreferences("scoreBlitzJoueur2");
				
			joueur1 = Pion.NOIR;
			label1 = "Noirs";
			joueur2 = Pion.BLANC;
			label2 = "Blancs";			
		} else {
			tempsJoueur1 = conf.getParamPreferences("scoreBlitzJoueur2");
			tempsJoueur2 = conf.getParamPreferences("scoreBlitzJoueur1");
				
			// par défaut le joueur 1 est blanc
			joueur1 = Pion.BLANC;
			label1 = "Blancs";
			joueur2 = Pion.NOIR;
			label2 = "Noirs";
		}

		// *****************************************		
		// *** Affichage des chiffres du chrono ****
		// *****************************************
		texte = jeu.getChrono(joueur1);		
        scorePaint.setColor(jeu.getCouleurChrono(joueur1));
        canvas.drawText(texte, 20 * ecartX + 30, 85, scorePaint);
		
		// *****************************************		
		// *** Affichage des chiffres du chrono ****
		// *****************************************
		texte = jeu.getChrono(joueur2);		
        scorePaint.setColor(jeu.getCouleurChrono(joueur2));
		canvas.drawText(texte, 20 * ecartX + 30, 85 + ecartY, scorePaint);				
		
		// ****************************************
		// *** Affichage des noms des joueurs *****		
		// **************************************
		texte = gv.getJoueur1(); 
		texte = label1 + " : " + ((jeu.getMode() == Jeu.MODE_JEU_LOCAL) ? jeu.getPartie().getJoueur1() : texte);		
        scorePaint.getTextBounds(texte, 0, texte.length(), bounds);
        scorePaint.setColor(Color.BLACK);
        canvas.drawText(texte, 2 * ecartX + 30, 85, scorePaint);
        
		// ****************************************
		// *** Affichage des petits joueurs *******		
		// ****************************************
		// désignation joueur courant
		int rayon1 = context.getResources().getDimensionPixelSize(R.dimen.radius);	
		int rayon2 = context.getResources().getDimensionPixelSize(R.dimen.radius2);
        // The red disc is drawn before the player disc at the same centre, so only the ring
        // between rayon1 and rayon2 stays visible.
        if ((joueurCourant == joueur1 && (jeu.getMode() == Jeu.MODE_JEU_ONLINE)) ||
        		(gv.getJoueurCourant() == joueur1 && (jeu.getMode() == Jeu.MODE_JEU_LOCAL || jeu.getMode() == Jeu.MODE_JEU_AUTO || jeu.getMode() == Jeu.MODE_JEU_EXERCICE))) {
        	scorePaint.setColor(Color.RED);
        	scorePaint.setStyle(Paint.Style.FILL);
        	canvas.drawCircle(30, 85 - rayon1, rayon2, scorePaint);
        }
		
        // joueur 1
		scorePaint.setColor(couleurJoueur1 == Pion.NOIR ? Color.BLACK : Color.WHITE);
		scorePaint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(30, 85 - rayon1, rayon1, scorePaint);        
        
		// ****************************************
		// *** Affichage des scores des joueurs ***		
		// ****************************************
		// remplissage des scores des joueurs
		// valeurs par défaut
        int largeurLabel;
        if (!"portrait".equals(conf.getParamPreferences("modeEcran"))) {
        	largeurLabel = (int) largeur + ecartX * 17;
        } else {
        	largeurLabel = 30 + ecartX * 32;
        }
        
		// définition du texte score
		switch (jeu.getMode()) {
		
		case Jeu.MODE_JEU_LOCAL:				
			texte = "";
			break;
		case Jeu.MODE_JEU_AUTO:			
			texte = conf.getParamPreferences("score");
			break;
		case Jeu.MODE_JEU_ONLINE:			
			if ("Blitz".equals(conf.getParamPreferences("modeOnline"))) {
				
				texte = tempsJoueur1;
			
			} else {
				
				texte = conf.getParamPreferences("scoreJoueur1");
			}
			break;
		case Jeu.MODE_JEU_EXERCICE:	
			texte = conf.getParamPreferences("score");
			break;
		}		
		
        scorePaint.setColor(Color.BLUE);
        // Right-aligned by estimate: x = largeurLabel - length*ecartX. Example: "120" with ecartX
        // 10 starts 30 px left of largeurLabel; empty text starts at largeurLabel.
        canvas.drawText(texte, largeurLabel - ( !"".equals(texte) ? texte.length() * ecartX : 0), 85, scorePaint);	
		
        // définition du texte score - joueur associé
		switch (jeu.getMode()) {
		
		case Jeu.MODE_JEU_LOCAL:				
			texte = "";
			break;
		case Jeu.MODE_JEU_AUTO:			
			texte = conf.getParamPreferences("scoreIA");
			break;
		case Jeu.MODE_JEU_ONLINE:	

			if ("Blitz".equals(conf.getParamPreferences("modeOnline"))) {
			
				texte = tempsJoueur2;
			
			} else {
				
				texte = conf.getParamPreferences("score");
			}
			
			break;
		case Jeu.MODE_JEU_EXERCICE:	
			texte = conf.getParamPreferences("scoreIA");
			break;
		}
        scorePaint.setColor(Color.BLUE);
        canvas.drawText(texte, largeurLabel - ( !"".equals(texte) ? texte.length() * ecartX : 0), 85 + ecartY, scorePaint);			
		
		// ****************************************
		// *** Affichage des pseudos des joueurs **		
		// ****************************************
		// affichage du pseudo si mode duel
		if (jeu.getMode() == Jeu.MODE_JEU_ONLINE) {
			
			// définition du texte joueur2 si mode duel
			texte = label2 + " : " + gv.getJoueur2();					
	        
	        // Calcul de la taille du bounds pour en déterminer la taille. 
			scorePaint.getTextBounds(texte, 0, texte.length(), bounds);
	        scorePaint.setColor(Color.BLACK);
	        canvas.drawText(texte, 2 * ecartX + 30, 85 + ecartY, scorePaint);
		}
		
		// pour le mode IA
		if (jeu.getMode() == Jeu.MODE_JEU_AUTO || jeu.getMode() == Jeu.MODE_JEU_EXERCICE) {
					
			// définition du texte joueur2 si mode IA
			texte = label2 + " : IA";				
	        
	        // Calcul de la taille du bounds pour en déterminer la taille. 
			scorePaint.getTextBounds(texte, 0, texte.length(), bounds);
	        scorePaint.setColor(Color.BLACK);
	        canvas.drawText(texte, 2 * ecartX + 30, 85 + ecartY, scorePaint);
		}

		
		if (jeu.getMode() == Jeu.MODE_JEU_LOCAL) {
			
			// définition du texte joueur2 en mode 1
			texte = label2 + " : " + (jeu.getPartie().getJoueur2() != null ? jeu.getPartie().getJoueur2() : "joueur2");				
	        
	        // Calcul de la taille du bounds pour en déterminer la taille. 
			scorePaint.getTextBounds(texte, 0, texte.length(), bounds);
	        scorePaint.setColor(Color.BLACK);
	        canvas.drawText(texte, 2 * ecartX + 30, 85 + ecartY, scorePaint);
		}		

		// ****************************************
		// *** Affichage des petits joueurs *******		
		// ****************************************
		// désignation joueur courant
        if (joueurCourant == joueur2 && jeu.getMode() == Jeu.MODE_JEU_ONLINE) {        	
        	
        	scorePaint.setColor(Color.RED);
        	scorePaint.setStyle(Paint.Style.FILL);
        	canvas.drawCircle(30, 85 + ecartY - rayon1, rayon2, scorePaint);
        	
		} else if (gv.getJoueurCourant() == joueur2 && (jeu.getMode() == Jeu.MODE_JEU_LOCAL || jeu.getMode() == Jeu.MODE_JEU_AUTO || jeu.getMode() == Jeu.MODE_JEU_EXERCICE)) {
        	scorePaint.setColor(Color.RED);
        	scorePaint.setStyle(Paint.Style.FILL);
        	canvas.drawCircle(30, 85 + ecartY - rayon1, rayon2, scorePaint);
        }
		
        // joueur 2
		scorePaint.setColor(couleurJoueur1 == Pion.NOIR ?  Color.WHITE : Color.BLACK);
        scorePaint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(30, 85 + ecartY - rayon1, rayon1, scorePaint);			

		// *******************************************
		// *** Affichage des pions éliminés     ******
		// *******************************************
		// choix horizontal ou vertical dans les préférences		
		if (!"off".equals(conf.getParamPreferences("switchPrises"))) {
			
			// récupération des dimensions de la pièce prise
			int[] dim = Pion.getDimPiecePrise(context);
			
			// Captured icons step by three quarters of their width, so neighbours overlap.
			float largeurPion = 0.75f * dim[0];
			// parseBoolean is true only for "true" in any case. movePion and changePion set these
			// so that only the capture just made is highlighted.
			boolean afficherDernier = Boolean.parseBoolean(conf.getParamPreferences("prisePieceBlanc"));
			boolean afficherDernierNoir = Boolean.parseBoolean(conf.getParamPreferences("prisePieceNoir"));
			
			// récupération de la hauteur de la pièce prise
			int H = dim[1];
			
			// Portrait puts white captures in a row under the board and black ones one icon height
			// lower. Landscape puts two columns right of the board, starting at y 50.
			if ("portrait".equals(conf.getParamPreferences("modeEcran"))) {
				// boucle d'affichage			
				for (int i = 0; i < listePrisesEffectivesBlancs.size(); i++) {
					
					String pieceCapturee = listePrisesEffectivesBlancs.get(i);
					boolean flag = (i == listePrisesEffectivesBlancs.size() - 1) && afficherDernier;
					Pion.afficherPrise(canvas, 10 * 1f + 0 * ecartX + (i * largeurPion), basPlateau, Pion.getTypePion(pieceCapturee), Pion.BLANC, context, flag);
				}
				
				for (int i = 0; i < listePrisesEffectivesNoirs.size(); i++) {
					
					String pieceCapturee = listePrisesEffectivesNoirs.get(i);
					boolean flag = (i == listePrisesEffectivesNoirs.size() - 1) && afficherDernierNoir;
					Pion.afficherPrise(canvas, 10 * 1f + 0 * ecartX + (i * largeurPion), basPlateau + H, Pion.getTypePion(pieceCapturee), Pion.NOIR, context, flag);
				}
			} else {
				// boucle d'affichage			
				for (int i = 0; i < listePrisesEffectivesBlancs.size(); i++) {
					
					String pieceCapturee = listePrisesEffectivesBlancs.get(i);
					boolean flag = (i == listePrisesEffectivesBlancs.size() - 1) && afficherDernier;
					Pion.afficherPrise(canvas, largeur + 1 * largeurPion, 50 + (i * largeurPion), Pion.getTypePion(pieceCapturee), Pion.BLANC, context, flag);
				}
				
				for (int i = 0; i < listePrisesEffectivesNoirs.size(); i++) {
					
					String pieceCapturee = listePrisesEffectivesNoirs.get(i);
					boolean flag = (i == listePrisesEffectivesNoirs.size() - 1) && afficherDernierNoir;
					Pion.afficherPrise(canvas, largeur + 2 * largeurPion, 50 + (i * largeurPion), Pion.getTypePion(pieceCapturee), Pion.NOIR, context, flag);
				}
			}
		}
		
		/*****************************************************************************************
		 * Affichage message vocal en cas d'échec
		 ****************************************************************************************/
		texte = "";
		int numCouleur = 0;
		// Check messages are spoken only while no square is animating.
		if (echecAuRoiBlanc) {
			texte = "Echec au roi blanc ! ";
			if (!isMoving()) {
				((MainActivity) context).messageVocal(texte);
			}
			numCouleur = Color.MAGENTA;
		} else if (echecAuRoiNoir) {
			texte = "Echec au roi noir ! ";
			if (!isMoving()) {
				((MainActivity) context).messageVocal(texte);
			}
			numCouleur = Color.MAGENTA;
		} else {
			if (getJeu().getMode() == Jeu.MODE_JEU_EXERCICE) {
				
				// récupérer le nombre de coups restants pour le mat
				int nbCoupsMat = getJeu().getPartie().getNbCoupsMat();
				
				// Moves left to mate: 1 green, 2 blue, 3 magenta, 4 and 5 red, anything else
				// black.
				switch (nbCoupsMat) {
				case 1:
					numCouleur = Color.GREEN;
					break;
				case 2:
					numCouleur = Color.BLUE;
					break;
				case 3:
					numCouleur = Color.MAGENTA;
					break;
				case 4:
				case 5:
					numCouleur = Color.RED;
					break;
				default:		
					numCouleur = Color.BLACK;
				}				
				
				int mvtJoueurEnCours = getJeu().getPartie().getNbCoupsJoueur();
				
				if (nbCoupsMat > 0) {
					
					// idChallenge is shown plus one. Example: idChallenge "4", 2 moves to mate and
					// 1 played give "N° 5 : mat en 2 coups (1/2)".
					String str = (nbCoupsMat > 1 ? "s" : "");
					texte = "N° " + (Integer.parseInt(conf.getParamPreferences("idChallenge")) + 1) + " : mat en " + nbCoupsMat + " coup" + str + " (" + mvtJoueurEnCours + "/" + nbCoupsMat + ")";
				} else {
					texte = "";
				}				
							
			} else if (getJeu().getMode() == Jeu.MODE_JEU_AUTO && gv.getFlagReprisePartie()) {
				texte = "Niveau : " + conf.getParamPreferences("niveauCurrent");
				numCouleur = Color.GREEN;
			} else {
				
				// on teste le replay
				if ("true".equals(conf.getParamPreferences("replay"))) {
					
					texte = "Replay : " + jeu.getCurrentPositionReplay() + " sur " + jeu.getTotalPositionReplay();
				} else {
					
					texte = "";
				}

				numCouleur = Color.BLACK;
			}
		}
		
		// Outside mode 4 the count from mvtMat is appended to whatever message is set. Its sign is
		// dropped, so "-3" shows "(mat en 3 coups)". A non-numeric value makes parseInt throw.
		if (getJeu().getMode() != Jeu.MODE_JEU_EXERCICE) {
			
			// récupérer le nombre de coups restants pour le mat
			int iMat = Math.abs(Integer.parseInt(conf.getParamPreferences("mvtMat")));

			if (iMat != 0) {						
				String zInfoDistance = "(mat en " + iMat + " coup" + (iMat > 1 ? "s" : "") + ")";
				texte += zInfoDistance;
			}
		}
		
		// At game end the message is replaced. With a check flag set it becomes "Echec et mat !".
		// In mode 1 the winner comes from couleurGagnant: "1" black, "2" white, empty for a draw,
		// and any other value keeps the previous text. In other modes it is a draw with lone kings
		// and "Pat !" otherwise.
		if (finPartie) {
			// en fin de partie le message est toujours en magenta
			numCouleur = Color.MAGENTA;
			if (getEchecs()) {
				texte = "Echec et mat !";
			} else if (getJeu().getMode() == Jeu.MODE_JEU_LOCAL) {
				
		    	String couleurGagnant = conf.getParamPreferences("couleurGagnant");
		    	
	    		String gagnant = "";

		    	if (!"".equals(couleurGagnant)) {
		    		switch (couleurGagnant) {
		    		case "1":
		    			gagnant = "noirs";
		    			break;
		    		case "2":
		    			gagnant = "blancs";
		    			break;			    		
		    		}
		    		
					if (!"".equals(gagnant)) {
						texte = "Les " + gagnant + " ont gagné";
					}
		    	} else {
		    		// égalité
		    		texte = "Egalité !";
		    	}
			} else {
				
				boolean egaliteSR = jeu.checkRoiSeuls();
				if (egaliteSR) {					
					texte = "Partie nulle !";
				} else {
					texte = "Pat !";
				}
			}
		}

		// The message line is hidden while any square is animating.
		if (!isMoving()) {
			scorePaint.getTextBounds(texte, 0, texte.length(), bounds);
			scorePaint.setColor(numCouleur);
			canvas.drawText(texte, 2 * ecartX + 30, 2 * ecartY + 85, scorePaint);
		}


	}
	
	// pour trouver la position de la case dans laquelle se trouve le pixel cliqué
	protected static int mappingPixelXPosition(int x, int largeurImage){
		
		// correction largeurCaseFinale en int pour que ça puisse fonctionner
		int largeurCaseF = (int)largeurCaseFinale;
		
		// 0 - on part du départ pixel décalage X ;
		// 1 - on ajoute le décalage de l'image dans la case ;
		// 2 - on divise par la largeur d'une case
		int colonne = (x-(decalageX+(int)(((double)(largeurPlateauFinale-(largeurImage*8))*0.5)/8)))/largeurCaseF;
		
		if(colonne < 0) colonne=0;
		if(colonne > 7) colonne=7;
		
		return colonne;
	}
	
	// pour trouver la position de la case dans laquelle se trouve le pixel cliqué
	protected static int mappingPixelYPosition(int y, int largeurImage){
		// correction hauteurCaseFinale en int pour que ça puisse fonctionner
		int hauteurCaseF = (int)hauteurCaseFinale;

		// 0 - on part du départ pixel décalage Y ;
		// 1 - on ajoute le décalage de l'image dans la case ;
		// 2 - on divise par la hauteur d'une case
		int ligne = (y-(decalageY+(int)(((double)(hauteurPlateauFinale-(largeurImage*8))*0.5)/8)))/hauteurCaseF;
		
		if(ligne < 0) ligne=0;
		if(ligne > 7) ligne=7;
		
		return ligne;
	}	
	
	// pour déterminer à partir de la case en quelle position se placer en x
	// prend en paramètre un int en colonne et retourne la coordonnée en x de la pièce
	protected static int mappingPositionPixelX(int colonne, int largeurImage){
		
		// 0 - on part du départ de la case ;
		// 1 - on ajoute (largeurCaseFinale-largeurImage)/2;
		// 2 - on ajoute k*largeurCaseFinale;
		// 3 - on ajoute décalage X
		int X = decalageX+(int)((largeurCaseFinale-largeurImage)/2.0f)+(colonne*(int)largeurCaseFinale);
		
		return X;
	}	
	
	// pour déterminer à partir de la case en quelle position se placer en y
	// prend en paramètre un int en ligne et retourne la coordonnée en y de la pièce
	protected static int mappingPositionPixelY(int ligne, int largeurImage){
		// 0 - on part du départ de la case ;
		// 1 - on ajoute (hauteurCaseFinale-largeurImage)/2;
		// 2 - on ajoute k*hauteurCaseFinale;
		// 3 - on ajoute décalage Y
		int Y = decalageY + (int)((hauteurCaseFinale-largeurImage)/2.0f)+(ligne*(int)hauteurCaseFinale);
		
		return Y;
	}
	
	public void checkPartieNulle() {
		
		boolean egaliteSR = jeu.checkRoiSeuls();		
		if (egaliteSR) {	
						
			gv.affichageEchec("", "Partie nulle");
		}
	}
	
	// ******************************************************
	// * vérifier si le roi se trouve en échec par rapport aux autres cases
	// * @param : seulementTest -> on teste juste qu'il y a une menace 
	// *                         ou on positionne le drapeau d'échec
	// *         Couleur -> la couleur de l'adversaire du roi	  
	// ******************************************************
	public boolean verifEchecRoi(boolean seulementTest, int couleur) {
		
		int ligneArrivee = 0, colonneArrivee = 0, ligneRoi, colonneRoi;
		boolean flag = false;
		
		int delta1[] = { 0, -1, 1 };
		int delta2[] = { 0, -1, 1 };

		// cas du roi blanc
		if (couleur == Pion.NOIR) {			

			ligneRoi = caseRoiBlanc.getY();
			colonneRoi = caseRoiBlanc.getX();
			
			// initialisation - drapeau sur échec pour le roi blanc
			echecAuRoiBlanc = false;

		} else {
			// cas du roi noir
			
			ligneRoi = caseRoiNoir.getY();
			colonneRoi = caseRoiNoir.getX();
			
			// initialisation - drapeau sur échec pour le roi noir
			echecAuRoiNoir = false;
		}

		// on part du roi et on liste les positions possibles comme un cas
		// générique
		for (int i = 0; i < 3; i++) {
			for (int j = 0; j < 3; j++) {

				int pas = 1;

				// tant qu'il reste des déplacements de case potentiels,
				// s'arrêter quand on rencontre une pièce
				while ((delta1[i] != 0) || (delta2[j] != 0)) {

					ligneArrivee = ligneRoi + delta1[i] * pas;
					colonneArrivee = colonneRoi + delta2[j] * pas;

					if ((ligneArrivee >= 0) && (colonneArrivee < nbColonnes)
							&& (ligneArrivee < nbLignes) && (colonneArrivee >= 0)) {

						// récupérer la case
						Case caseArrivee = jeu.getCase(colonneArrivee,
								ligneArrivee);

						// vérifier que la case n'est pas occupée
						if (!caseArrivee.estVide()) {

							// si c'est une pièce de la couleur de l'adversaire
							// face au roi
							if (caseArrivee.getCouleur() == couleur) {

								if (Math.abs(delta1[i]) == Math
										.abs(delta2[j])) {

									// si le déplacement est un pas diagonal, le
									// type de pièce peut-être une reine (type
									// 6) ou un fou (type 3)
									if ((caseArrivee.getType() == Pion.FOU)
											|| (caseArrivee.getType() == Pion.REINE)) {
										
										// si on a un fou ou une reine en
										// diagonal avec un chemin libre, le roi
										// est menacé
										if (!seulementTest) {
											
											if (couleur == Pion.NOIR) {
												echecAuRoiBlanc = true;
											} else {
												echecAuRoiNoir = true;
											}
										} else {
											flag = true;
										}
									}
									
									// si on a un roi en diagonal au roi
									// on a donc un échec
									if ((caseArrivee.getType() == Pion.ROI)
											&& (pas == 1)) {
										
										if (!seulementTest) {
											
											if (couleur == Pion.NOIR) {
												echecAuRoiBlanc = true;
											} else {
												echecAuRoiNoir = true;
											}
										} else {
											flag = true;
										}
									}									
									
									// si le déplacement est un pas diagonal, de
									// plus le type de la pièce est un pion (type
									// 1), on s'assure bien que le pion mange à la
									// diagonale
									if ((((couleurPionHaut == caseArrivee
											.getCouleur()) && (delta1[i] == -1)) || ((couleurPionHaut != caseArrivee
											.getCouleur()) && (delta1[i] == 1)))
											&& (caseArrivee.getType() == Pion.PION)
											&& (pas == 1)) {
										
										if (!seulementTest) {
											
											// alors le roi est menacé par le pion
											if (couleur == Pion.NOIR) {
												echecAuRoiBlanc = true;
											} else {
												echecAuRoiNoir = true;
											}
										} else {
											flag = true;
										}
									}

									// on a rencontré une pièce, on stoppe le processus
									// on ne peut pas enjamber une pièce ;)
									break;

								} else {

									// si c'est une tour (type 2), ou une reine (type
									// 6), ou une pièce de type roi (type 5)
									// à un pas du roi, on a donc un échec
									if ((caseArrivee.getType() == Pion.TOUR)
											|| (caseArrivee.getType() == Pion.REINE)
											|| ((caseArrivee.getType() == Pion.ROI) && (pas == 1))) {
										
										if (!seulementTest) {
											if (couleur == Pion.NOIR) {
												echecAuRoiBlanc = true;
											} else {
												echecAuRoiNoir = true;
											}
										} else {
											flag = true;
										}
									}

									// on a rencontré une pièce, on stoppe le processus
									// on ne peut pas enjamber une pièce ;)
									break;
								}
							}

							// on a rencontré une pièce, on stoppe le processus
							// on ne peut pas enjamber une pièce ;)
							break;
						}

						pas += 1;

					} else {
						break;
					}

					// The bounds test ends every ray within 7 steps on an 8x8 board, so this guard
					// only fires if that test changes.
					if (pas > 60) {

						// le post est indispensable pour afficher depuis
						// un thread le résultat
						((MainActivity) context).runOnUiThread(new Runnable() {

							public void run() {
								Toast.makeText(context,
										"Vérification échec général : boucle infinie !",
										Toast.LENGTH_SHORT).show();
							}
						});

						break;
					}
				}
			}

		}
		
		// détection échec par rapport au cavalier (cas spécifique !)
		int delta1Cav[] = { -2, -1, 1, 2 };
		int delta2Cav[] = { -2, -1, 1, 2 };
		
		// Only the 8 pairs with different absolute offsets, (±1,±2) and (±2,±1), are knight jumps.
		// choixDepart is skipped as the square being vacated. The break leaves only the inner
		// loop.
		for (int i = 0; i < 4; i++) {
			for (int j = 0; j < 4; j++) {

				if (Math.abs(delta2Cav[i]) != Math.abs(delta1Cav[j])) {

					ligneArrivee = ligneRoi + delta2Cav[i];

					colonneArrivee = colonneRoi + delta1Cav[j];

					if ((ligneArrivee >= 0) && (colonneArrivee < nbColonnes)
							&& (ligneArrivee < nbLignes) && (colonneArrivee >= 0)) {

						// récupérer la case correspondante à la case d'arrivée
						// pour le cavalier
						Case caseCavalier = jeu.getCase(colonneArrivee,
								ligneArrivee);

						// vérifier que la case cavalier est différente de la case de
						// départ
						// vérifier que la case n'est pas occupée
						// vérifier que la case contient la couleur du cavalier
						// vérifier que la pièce est un cavalier (type 4)
						if ((!caseCavalier.estVide()
								&& (caseCavalier != choixDepart)
								&& (caseCavalier.getCouleur() == couleur) && (caseCavalier
								.getType() == Pion.CHEVAL))) {
							
							if (!seulementTest) {
								// le roi est menacé
								if (couleur == Pion.NOIR) {
									echecAuRoiBlanc = true;
								} else {
									echecAuRoiNoir = true;
								}
								break;
							} else {
								flag = true;
								break;
							}
						}
					}
					
				}
			}
		}

		return flag;

	}
	
	// ***********************************************************
	// * vérifier si le roi se trouve en échec par rapport à la case passée en paramètre  
	// * @param : Couleur -> la couleur de l'adversaire du roi
	// *         caseArrivee  	  
	// ***********************************************************
	public boolean verifEchecRoi(Case caseArrivee, int couleur) {
		
		int ligneArrivee = 0, colonneArrivee = 0, ligneRoi, colonneRoi;
		
		int delta1[] = { 0, -1, 1 };
		int delta2[] = { 0, -1, 1 };

		// récupération position pièce roi
		// si c'est un roi
		if (caseArrivee.getType() == Pion.ROI) {
			// If the target square holds a king, rays start from that square instead of from the
			// stored king square.
			ligneRoi = caseArrivee.getY();
			colonneRoi = caseArrivee.getX();
		} else if (couleur == Pion.NOIR) {
			// cas du roi blanc
			ligneRoi = caseRoiBlanc.getY();
			colonneRoi = caseRoiBlanc.getX();

		} else { 

			// cas du roi noir
			ligneRoi = caseRoiNoir.getY();
			colonneRoi = caseRoiNoir.getX();
		}

		boolean flag = false;
		// on part du roi et on liste les positions possibles comme un cas
		// générique
		for (int i = 0; i < 3; i++) {
			for (int j = 0; j < 3; j++) {

				int pas = 1;

				// tant qu'il reste des déplacements de case potentiels,
				// s'arrêter quand on rencontre une pièce
				while ((delta1[i] != 0) || (delta2[j] != 0)) {

					ligneArrivee = ligneRoi + delta1[i] * pas;
					colonneArrivee = colonneRoi + delta2[j] * pas;

					if ((ligneArrivee >= 0) && (colonneArrivee < nbColonnes)
							&& (ligneArrivee < nbLignes) && (colonneArrivee >= 0)) {

						// récupérer la case
						Case casePion = jeu.getCase(colonneArrivee,
								ligneArrivee);

						// vérifier que la case n'est pas occupée
						// cas spécifique : si on a fait un roque, ou qu'on a une prise, la case de départ est vide
						if ((!casePion.estVide() || (casePion == caseArrivee)) && (casePion != choixDepart)) {

							// si c'est une pièce de la couleur de l'adversaire
							// face au roi
							if ((casePion.getCouleur() == couleur) && (casePion != caseArrivee)) {

								if (Math.abs(delta1[i]) == Math
										.abs(delta2[j])) {

									// si le déplacement est un pas diagonal, le type de 
									// pièce peut-être une reine (type 6) ou un fou (type 3)
									if ((casePion.getType() == Pion.FOU) || (casePion.getType() == Pion.REINE)) {
										
										// si on a un fou ou une reine en diagonal avec
										// un chemin libre, le roi est menacé										
										flag = true;
									}
									
									// si on a un roi en diagonal au roi
									// on a donc un échec
									if ((casePion.getType() == Pion.ROI) && (pas == 1)) {
										
										flag = true;
									}									
									
									// si le déplacement est un pas diagonal, de plus 
									// le type de la pièce est un pion (type 1)
									// on s'assure bien que le pion mange à la diagonale
									if ((((couleurPionHaut == casePion.getCouleur()) && (delta1[i] == -1)) ||
											((couleurPionHaut != casePion.getCouleur()) && (delta1[i] == 1))) &&
											(casePion.getType() == Pion.PION) && (pas == 1)) {
										
										// alors la case arrivée est menacée par le pion
										flag = true;
									}

									// on a rencontré une pièce, on stoppe le processus
									// on ne peut pas enjamber une pièce ;)
									break;

								} else {

									// si c'est une tour (type 2), ou une reine (type 6)
									// ou une pièce de type roi (type 5)
									// à un pas, on a donc une situation menacée
									if ((casePion.getType() == Pion.TOUR)
											|| (casePion.getType() == Pion.REINE)
											|| ((casePion.getType() == Pion.ROI) && (pas == 1))) {
										
										flag = true;
									}

									// on a rencontré une pièce, on stoppe le processus
									// on ne peut pas enjamber une pièce ;)
									break;
								}
							}

							// on a rencontré une pièce, on stoppe le processus
							// on ne peut pas enjamber une pièce ;)
							break;
						}

						pas += 1;

					} else {
						break;
					}

					// Same guard as in the other overload; the bounds test stops every ray first.
					if (pas > 100) {

						// le post est indispensable pour afficher depuis
						// un thread le résultat
						((MainActivity) context).runOnUiThread(new Runnable() {

							@Override
							public void run() {
								Toast.makeText(
										context,
										"Vérification échec pour déplacement : boucle infinie !",
										Toast.LENGTH_LONG).show();
							}
						});

						Log.w("Boucle", "Pas="  + pas 
								+ ";ligneArrivee=" + ligneArrivee 
								+ ";colonneArrivee=" + colonneArrivee);

						break;
					}
				}
			}

		}
		
		// détection échec par rapport au cavalier (cas spécifique)
		int delta1Cav[] = { -2, -1, 1, 2 };
		int delta2Cav[] = { -2, -1, 1, 2 };

		for (int i = 0; i < 4; i++) {
			for (int j = 0; j < 4; j++) {

				if (Math.abs(delta2Cav[i]) != Math.abs(delta1Cav[j])) {

					ligneArrivee = ligneRoi + delta2Cav[i];

					colonneArrivee = colonneRoi + delta1Cav[j];

					if ((ligneArrivee >= 0) && (colonneArrivee < nbColonnes)
							&& (ligneArrivee < nbLignes) && (colonneArrivee >= 0)) {

						// récupérer la case correspondante à la case d'arrivée
						// pour le cavalier
						Case caseCavalier = jeu.getCase(colonneArrivee,
								ligneArrivee);

						// vérifier que la case cavalier est différente de la case de
						// départ
						// vérifier que la case n'est pas occupée
						// vérifier que la case contient la couleur du cavalier
						// vérifier que la pièce est un cavalier (type 4)
						if ((!caseCavalier.estVide()
								|| (caseCavalier == caseArrivee))
								&& (caseCavalier != choixDepart)
								&& (caseCavalier.getCouleur() == couleur)
								&& (caseCavalier.getType() == Pion.CHEVAL)
								&& (caseCavalier != caseArrivee)) {

							// le roi est menacé
							flag = true; 
							break;
						}
					}
				}
			}
		}

		return flag;

	}
	
	// *****************************************************************
	// * vérifier si le roi se trouve en échec par rapport à la case passée en paramètre  
	// * @param :Couleur -> la couleur du roi
	// *         caseArrivee  	  
	// ****************************************************************
	private boolean verifEchecRoi(int couleur, Case caseArrivee) { 

		if (couleur == Pion.BLANC) {
			return verifEchecRoi(caseArrivee, Pion.NOIR);
		} else {
			return verifEchecRoi(caseArrivee, Pion.BLANC);
		}
	}
	
	/**
	 * Resets every indice, then lets each piece add 1 to every square it controls if white, or
	 * subtract 1 if black. A positive value therefore means more white control. Example: a square
	 * seen by two white pieces and one black ends at 1. Afterwards the lists hold the last square
	 * scanned (column 7, row 7), so run a move search again before showing moves.
	 */
	public void refreshIndices() {
				
		for (int j = 0; j < nbLignes; j++) {

			for (int i = 0; i < nbColonnes; i++) {
				
				Case casePion = jeu.getCase(i, j);
				casePion.setIndice();
			}
		}
		
		// parcourir totalement le plateau
		for (int j = 0; j < nbLignes; j++) {

			for (int i = 0; i < nbColonnes; i++) {
				
				Case casePion = jeu.getCase(i, j);				
				
				// calculer les indices de toutes les cases
				searchIndicesPossibles(casePion);
								
				// à chaque indice correspond une case
				if (!casePion.estVide() && (casePion.getPion().getType() != Pion.PION)) {
					
					// parcourir la liste des cases possibles et y ajouter de 1
					for (Case casePossible : listeCasesPossibles) {
						
						if (casePion.getCouleur() == Pion.BLANC) {
							casePossible.getIndice().addValeur();
						} else {
							casePossible.getIndice().soustractValeur();
						}						
					}					
				}
				
				// parcourir la liste des cases possibles et y ajouter de 1
				for (Case casePossible : listeCasesPossiblesPrises) {
					
					if (casePion.getCouleur() == Pion.BLANC) {
						casePossible.getIndice().addValeur();
					} else {
						casePossible.getIndice().soustractValeur();
					}
				}				
			}
		}
	}
	
	/**
	 * Lists control rather than legal moves: no check test and no colour filter. The first
	 * occupied square on each line goes to the capture list, own pieces included.
	 */
	public void searchIndicesPossibles(Case casePion) {

		listeCasesPossibles = new Vector<Case>();
		listeCasesPossiblesPrises = new Vector<Case>();

		int Y = casePion.getY();
		int X = casePion.getX();
		int couleur = casePion.getCouleur();
		int type = casePion.getType();

		int ligneArrivee, colonneArrivee, ecart;

		switch (type) {

		case Pion.PION: // cases menacées par un pion : uniquement les prises en diagonale
			
			ecart = couleur == couleurPionHaut ? 1 : -1;
			int[] deltaPion = { -1, 1 };

			for (int j = 0; j < 2; j++) {

				colonneArrivee = deltaPion[j] + X;
				ligneArrivee = Y + ecart;

				// si le déplacement n'est pas en bord du plateau
				if ((ligneArrivee < nbLignes) && (colonneArrivee >= 0)
						&& (colonneArrivee < nbColonnes) && (ligneArrivee >= 0)) {

					// récupérer la case correspondante à la case d'arrivée
					Case caseArrivee = jeu.getCase(colonneArrivee,
							ligneArrivee);
					listeCasesPossiblesPrises.add(caseArrivee);
				}
			}
			break;

		case Pion.TOUR: // déplacement d'une tour
			
			// on regarde toutes les cases accessibles
			// (les déplacement possibles sont matérialisé dans les deltas)
			// pas à pas pour détecter des pièces
			int[] delta1 = {-1, 0, 1};
			// The rook reuses the 3x3 table and drops the diagonal pairs with the break on their
			// first step.
			int[] delta2 = {-1, 0, 1};
			
			for (int i = 0; i < 3; i++) {
				for (int j = 0; j < 3; j++) {

					int pas = 1;
					while ((delta1[i] != 0) || (delta2[j] != 0)) {
						
						ligneArrivee = (delta1[i] * pas) + Y;
						colonneArrivee = (delta2[j] * pas) + X;
						
						// la tour ne se déplace pas en diagonale
						if (Math.abs(delta1[i]) != Math.abs(delta2[j])) {

							if ((ligneArrivee >= 0)	&& (colonneArrivee < nbColonnes) && (ligneArrivee < nbLignes) && (colonneArrivee >= 0)) {

								// récupérer la case correspondante à la case d'arrivée
								Case caseArrivee = jeu.getCase(colonneArrivee,ligneArrivee);

								// si la case est occupée
								if (!caseArrivee.estVide()) {

									listeCasesPossiblesPrises.add(caseArrivee);
									break;
								}
								
								// si la case est vide
								listeCasesPossibles.add(caseArrivee);

							} else {
								break;
							}
						} else {
							break;
						}
						pas += 1;
					}
				}
			}
			break;

		case Pion.FOU: // déplacement d'un fou. Ceci vaut pour les déplacements simples
				// ainsi que pour les prises.
			
			// on regarde toutes les cases accessibles
			// (les déplacement possibles sont matérialisé dans les deltas)
			// pas à pas pour détecter des pièces
			
			int[] delta1F = {-1, 1};
			int[] delta2F = {-1, 1};
			
			for (int i = 0; i < 2; i++) {
				for (int j = 0; j < 2; j++) {

					int pas = 1;
            	
					// tant qu'il reste des déplacements de case potentiels, s'arrêter
					// quand on rencontre une pièce
					while ((delta1F[i] != 0) || (delta2F[j] != 0)) {

						ligneArrivee = (delta1F[i] * pas) + Y;
						colonneArrivee = (delta2F[j] * pas) + X;
						
						if (Math.abs(delta1F[i]) == Math.abs(delta2F[j])) {

							if ((ligneArrivee >= 0)	&& (colonneArrivee < nbColonnes) && (ligneArrivee < nbLignes) && (colonneArrivee >= 0)) {

								// récupérer la case correspondante à la case d'arrivée
								Case caseArrivee = jeu.getCase(colonneArrivee,ligneArrivee);

								// si la case est occupée
								if (!caseArrivee.estVide()) {

									listeCasesPossiblesPrises.add(caseArrivee);
									break;
								}
								
								// si la case est vide
								listeCasesPossibles.add(caseArrivee);

							} else {
								break;
							}
						} else {
							break;
						}
						pas += 1;
					}
				}
			}		
			
			break;

		case Pion.CHEVAL: // déplacement d'une cavalier. Ceci vaut pour les déplacements
				// simples ainsi que pour les prises.

			int delta1Cav[] = { -2, -1, 1, 2 };
			int delta2Cav[] = { -2, -1, 1, 2 };

			for (int i = 0; i < 4; i++) {
				for (int j = 0; j < 4; j++) {

					if (Math.abs(delta2Cav[i]) != Math.abs(delta1Cav[j])) {

						ligneArrivee = Y + delta2Cav[i];
						colonneArrivee = X + delta1Cav[j];

						if ((ligneArrivee >= 0)
								&& (colonneArrivee < nbColonnes)
								&& (ligneArrivee < nbLignes)
								&& (colonneArrivee >= 0)) {

							// récupérer la case correspondante à la case
							// d'arrivée
							Case caseCavalier = jeu.getCase(colonneArrivee,
									ligneArrivee);

							// si la case n'est pas occupée
							if (caseCavalier.estVide()) {

								listeCasesPossibles.add(caseCavalier);

							} else {

								listeCasesPossiblesPrises.add(caseCavalier);
							}
						}
					}
				}
			}
			break;

		case Pion.ROI: // déplacement roi

			int delta1Roi[] = { 0, -1, 1 };
			int delta2Roi[] = { 0, -1, 1 };

			for (int i = 0; i < 3; i++) {
				for (int j = 0; j < 3; j++) {

					ligneArrivee = Y + delta1Roi[i];
					colonneArrivee = X + delta2Roi[j];

					if ((ligneArrivee >= 0) && (colonneArrivee < nbColonnes)
							&& (ligneArrivee < nbLignes) && (colonneArrivee >= 0)) {

						// récupérer la case correspondante à la case d'arrivée
						Case caseRoi = jeu.getCase(colonneArrivee,
								ligneArrivee);

						// si la case n'est pas occupée
						if (caseRoi.estVide()) {

							listeCasesPossibles.add(caseRoi);

						} else {

							listeCasesPossiblesPrises.add(caseRoi);
						}
					}
				}
			}

			break;

		case Pion.REINE: // déplacement dame
			
			// on regarde toutes les cases accessibles
			// (les déplacement possibles sont matérialisé dans les deltas)
			// pas à pas pour détecter des pièces
			
			int delta1Reine[] = { 0, -1, 1 };
			int delta2Reine[] = { 0, -1, 1 };
			
			for (int i = 0; i < 3; i++) {
				for (int j = 0; j < 3; j++) {

					int pas = 1;
            	
					// tant qu'il reste des déplacements de case potentiels, s'arrêter
					// quand on rencontre une pièce
					while ((delta1Reine[i] != 0) || (delta2Reine[j] != 0)) {

						ligneArrivee = (delta1Reine[i] * pas) + Y;
						colonneArrivee = (delta2Reine[j] * pas) + X;
						
						if ((ligneArrivee >= 0)	&& (colonneArrivee < nbColonnes) && (ligneArrivee < nbLignes) && (colonneArrivee >= 0)) {

							// récupérer la case correspondante à la case d'arrivée
							Case caseArrivee = jeu.getCase(colonneArrivee,ligneArrivee);

							// si la case est occupée
							if (!caseArrivee.estVide()) {

								listeCasesPossiblesPrises.add(caseArrivee);
								break;
							}
							
							// si la case est vide
							listeCasesPossibles.add(caseArrivee);

						} else {
							break;
						}
						pas += 1;
					}
				}
			}
			
			break;
		}
		
	}

	// *******************************************************
	// * Calcul de l'ensemble des cases accessibles
	// * @param : true s'il s'agit juste de vérifier la case
	// *          pour l'IA
	// * 		  false
	// * @param : la case à vérifier
	// * @return : true si un déplacement est possible (mode test)
	// *******************************************************
	public boolean searchDeplacementPossibles(boolean testIA, Case choix) {
		
		// Both lists are replaced on every call, test mode included, so a test call also drops the
		// lists shown for the player's selection.
		listeCasesPossibles = new Vector<Case>();
		listeCasesPossiblesPrises = new Vector<Case>();
		
		boolean flag = false;
		Case sauveChoixDepart = choixDepart;

		int ligneArrivee, colonneArrivee, ligneDepart, colonneDepart, typePiece, couleurPiece;

		if (!testIA) {
			ligneDepart = choixDepart.getY();
			colonneDepart = choixDepart.getX();
			typePiece = choixDepart.getType();
			couleurPiece = choixDepart.getCouleur();
		} else {
			ligneDepart = choix.getY();
			colonneDepart = choix.getX();
			typePiece = choix.getType();
			couleurPiece = choix.getCouleur();
			// the check tests skip choixDepart as the square being vacated: here it is choix
			choixDepart = choix;
		}

		int ecart, delta1[], delta2[], couleurRoi = 0;
		int pas = 1;
		Case caseArrivee, sauveCaseRoi = null;

		switch (typePiece) {

		// Pawns of couleurPionHaut advance toward row 7 (ecart 1), the others toward row 0 (ecart
		// -1).
		case Pion.PION: // déplacement d'un pion. Ceci vaut pour les déplacements
				// simples ainsi que pour les prises.

			ecart = couleurPiece == couleurPionHaut ? 1 : -1;

			// avancement simple
			ligneArrivee = ligneDepart + ecart;
			colonneArrivee = colonneDepart;

			// Only the row can leave the board on a straight advance, so a pawn on its last row
			// gets no step.
			if (ligneArrivee >= 0 && ligneArrivee < nbLignes) {
				caseArrivee = jeu.getCase(colonneArrivee, ligneArrivee);
				if (caseArrivee.estVide()) {

					if (!verifEchecRoi(couleurPiece, caseArrivee)) {
						
						if (!testIA) {
							listeCasesPossibles.add(caseArrivee);
						} else {
							flag = true;
						}
					}
				}
			}

			// prise pion à la diagonale
			delta2 = new int[] { -1, 1 };

			for (int i = 0; i < 2; i++) {

				colonneArrivee = delta2[i] + colonneDepart;
				ligneArrivee = ligneDepart + ecart;

				// si le déplacement n'est pas en bord du plateau
				if ((ligneArrivee < nbLignes) && (colonneArrivee >= 0)
						&& (colonneArrivee < nbColonnes) && (ligneArrivee >= 0)) {
					caseArrivee = jeu.getCase(colonneArrivee, ligneArrivee);
					if (!caseArrivee.estVide()
							&& (caseArrivee.getCouleur() != couleurPiece)
							&& (caseArrivee.getType() != Pion.ROI)
							&& !verifEchecRoi(couleurPiece, caseArrivee)) {
						
						if (!testIA) {
							listeCasesPossiblesPrises.add(caseArrivee);
						} else {
							flag = true;
						}
					}
				}
			}

			// avancement x2 si pion du bas et à la position initiale
			if (couleurPiece != couleurPionHaut) {
				// Double steps start only from row 6 for the bottom side and row 1 for the top
				// side, over an empty square. They land on rows 4 and 3, which are always on the
				// board, so no bounds test is needed.
				if (ligneDepart == 6) {
					ligneArrivee = ligneDepart + ecart * 2;
					colonneArrivee = colonneDepart;

					caseArrivee = jeu.getCase(colonneArrivee, ligneArrivee);
					if (caseArrivee.estVide() && jeu.getCase(colonneArrivee, ligneDepart + ecart).estVide()
							&& !verifEchecRoi(couleurPiece, caseArrivee)) {
						
						if (!testIA) {
							listeCasesPossibles.add(caseArrivee);
						} else {
							flag = true;
						}
					}
				}
			}

			// avancement x2 si pion du haut et à la position initiale
			if (couleurPiece == couleurPionHaut) {
				if (ligneDepart == 1) {
					ligneArrivee = ligneDepart + ecart * 2;
					colonneArrivee = colonneDepart;

					caseArrivee = jeu.getCase(colonneArrivee, ligneArrivee);
					if (caseArrivee.estVide() && jeu.getCase(colonneArrivee, ligneDepart + ecart).estVide()
							&& !verifEchecRoi(couleurPiece, caseArrivee)) {
						
						if (!testIA) {
							listeCasesPossibles.add(caseArrivee);
						} else {
							flag = true;
						}
					}
				}
			}

			// pas de prise en passant

			break;

		case Pion.TOUR: // déplacement d'une tour

			delta1 = new int[] { -1, 0, 1 };
			delta2 = new int[] { -1, 0, 1 };

			// on regarde toutes les cases accessibles
			// (les déplacement possibles sont matérialisé dans les deltas)
			// pas à pas pour détecter des pièces
			for (int i = 0; i < 3; i++) {
				for (int j = 0; j < 3; j++) {

					pas = 1;
					while ((delta1[i] != 0) || (delta2[j] != 0)) {
						
						ligneArrivee = (delta1[i] * pas) + ligneDepart;
						colonneArrivee = (delta2[j] * pas) + colonneDepart;
						
						// la tour ne se déplace pas en diagonale
						if (Math.abs(delta1[i]) != Math.abs(delta2[j])) {

							if ((ligneArrivee >= 0)	&& (colonneArrivee < nbColonnes) && (ligneArrivee < nbLignes) && (colonneArrivee >= 0)) {

								// récupérer la case correspondante à la case d'arrivée
								caseArrivee = jeu.getCase(colonneArrivee,ligneArrivee);

								// si la case n'est pas occupée
								if (caseArrivee.estVide()) {
									
									// et qu'il n'y a pas d'échec
									if (!verifEchecRoi(couleurPiece, caseArrivee)) {									
										
										if (!testIA) {										
											listeCasesPossibles.add(caseArrivee);
										} else {
											flag = true;
										}
									}
									// si la case est occupée par une pièce de type roi,  on ne peut pas la prendre
									// si la case est occupée par une pièce de la couleur sélectionnée, on ne peut pas la prendre
								} else {

									if ((caseArrivee.getCouleur() != couleurPiece) && (caseArrivee.getType() != Pion.ROI)) {
										
										// vérification échec
										if (!verifEchecRoi(couleurPiece, caseArrivee)) {
											
											if (!testIA) {
												listeCasesPossiblesPrises.add(caseArrivee);
											} else {
												flag = true;
											}
										}
									}
									
									// on ne peut pas enjamber une pièce, et on en a rencontré une
									// on stoppe donc le processus
									break;
								}

							} else {
								break;
							}
						} else {
							break;
						}
						pas += 1;
					}
				}
			}

			break;

		case Pion.FOU: // déplacement d'un fou. Ceci vaut pour les déplacements simples
				// ainsi que pour les prises.

			delta1 = new int[] { -1, 1 };
			delta2 = new int[] { -1, 1 };

			// on regarde toutes les cases accessibles
			// (les déplacement possibles sont matérialisé dans les deltas)
			// pas à pas pour détecter des pièces
			for (int i = 0; i < 2; i++) {
				for (int j = 0; j < 2; j++) {

					pas = 1;
            	
					// tant qu'il reste des déplacements de case potentiels, s'arrêter
					// quand on rencontre une pièce
					while ((delta1[i] != 0) || (delta2[j] != 0)) {

						ligneArrivee = (delta1[i] * pas) + ligneDepart;
						colonneArrivee = (delta2[j] * pas) + colonneDepart;
						
						if (Math.abs(delta1[i]) == Math.abs(delta2[j])) {

							if ((ligneArrivee >= 0)	&& (colonneArrivee < nbColonnes) && (ligneArrivee < nbLignes) && (colonneArrivee >= 0)) {

								// récupérer la case correspondante à la case d'arrivée
								caseArrivee = jeu.getCase(colonneArrivee,ligneArrivee);

								// si la case n'est pas occupée
								if (caseArrivee.estVide()) {
									
									// et qu'il n'y a pas d'échec
									if (!verifEchecRoi(couleurPiece, caseArrivee)) {									
										
										if (!testIA) {										
											listeCasesPossibles.add(caseArrivee);
										} else {
											flag = true;
										}
									}
									// si la case est occupée par une pièce de type roi,  on ne peut pas la prendre
									// si la case est occupée par une pièce de la couleur sélectionnée, on ne peut pas la prendre
								} else {

									if ((caseArrivee.getCouleur() != couleurPiece) && (caseArrivee.getType() != Pion.ROI)) {
										
										// vérification échec
										if (!verifEchecRoi(couleurPiece, caseArrivee)) {
											
											if (!testIA) {
												listeCasesPossiblesPrises.add(caseArrivee);
											} else {
												flag = true;
											}
										}
									}
									
									// on ne peut pas enjamber une pièce, et on en a rencontré une
									// on stoppe donc le processus
									break;
								}

							} else {
								break;
							}
						} else {
							break;
						}
						pas += 1;
					}
				}
			}

			break;

		case Pion.CHEVAL: // déplacement d'une cavalier. Ceci vaut pour les déplacements
				// simples ainsi que pour les prises.

			delta1 = new int[] { -2, -1, 1, 2 };
			delta2 = new int[] { -2, -1, 1, 2 };
			
			for (int i = 0; i < 4; i++) {
				for (int j = 0; j < 4; j++) {

					if (Math.abs(delta2[i]) != Math.abs(delta1[j])) {

						ligneArrivee = ligneDepart + delta2[i];
						colonneArrivee = colonneDepart + delta1[j];

						if ((ligneArrivee >= 0) && (colonneArrivee < nbColonnes)
								&& (ligneArrivee < nbLignes) && (colonneArrivee >= 0)) {

							// récupérer la case correspondante à la case
							// d'arrivée
							caseArrivee = jeu.getCase(colonneArrivee,
									ligneArrivee);

							// si la case n'est pas occupée
							if (caseArrivee.estVide()) {
								
								// et qu'il n'y a pas d'échec
								if (!verifEchecRoi(couleurPiece, caseArrivee)) {
									
									if (!testIA) {
										listeCasesPossibles.add(caseArrivee);
									} else {
										flag = true;
									}
								}

							} else {

								// si la case est occupée par une pièce de type roi,  on ne peut pas la prendre
								if ((caseArrivee.getCouleur() != couleurPiece) && (caseArrivee.getType() != Pion.ROI)) {
									
									// vérification échec
									if (!verifEchecRoi(couleurPiece, caseArrivee)) {
										
										if (!testIA) {
											listeCasesPossiblesPrises.add(caseArrivee);
										} else {
											flag = true;
										}
									}
								}
							}
						}
					}
				}
			}

			break;

		case Pion.ROI: // déplacement roi

			// mémoriser la couleur du roi déplacé
			if (couleurPiece == Pion.BLANC) {
				// Records which static king square gets swapped: 2 for white, 1 for black.
				couleurRoi = Pion.BLANC;
			} else {
				couleurRoi = Pion.NOIR;
			}

			delta1 = new int[] { 0, -1, 1 };
			delta2 = new int[] { 0, -1, 1 };
			
			for (int i = 0; i < 3; i++) {
				for (int j = 0; j < 3; j++) {

					ligneArrivee = ligneDepart + delta1[i];
					colonneArrivee = colonneDepart + delta2[j];

					if ((ligneArrivee >= 0) && (colonneArrivee < nbColonnes)
							&& (ligneArrivee < nbLignes) && (colonneArrivee >= 0)) {

						// récupérer la case correspondante à la case d'arrivée
						caseArrivee = jeu.getCase(colonneArrivee, ligneArrivee);

						// vérification échec
						// si la case n'est pas occupée
						if (caseArrivee.estVide()) {
							
							// The stored king square is moved to the target for the test and
							// restored right after, so the rays start where the king would stand.
							// Any exit added between the swap and the restore must also restore
							// it, or later check tests start from the wrong square.
							Case sauveCaseTemp;
														
							// on échange les positions
							if (couleurRoi == Pion.BLANC) {
								sauveCaseTemp = caseRoiBlanc;
								caseRoiBlanc = caseArrivee;
							} else {
								sauveCaseTemp = caseRoiNoir;
								caseRoiNoir = caseArrivee;
							}
		
							// si on n'est pas en échec
							if (!verifEchecRoi(couleurPiece, caseArrivee)) {
								
								if (!testIA) {
									listeCasesPossibles.add(caseArrivee);
								} else {
									flag = true;
								}
							}
							
							// on revient dans la position initiale
							// on échange les positions						
							if (couleurRoi == Pion.BLANC) {
								caseRoiBlanc = sauveCaseTemp;
							} else {
								caseRoiNoir = sauveCaseTemp;
							}
							
							// pour la prise si la pièce n'est pas un roi, et que c'est une pièce
							// adverse, et qu'il n'y a pas d'échec après déplacement du roi
						} else if ((caseArrivee.getCouleur() != couleurPiece) && (caseArrivee.getType() != Pion.ROI)) {
							
							// on échange les positions
							if (couleurRoi == Pion.BLANC) {
								sauveCaseRoi = caseRoiBlanc;
								caseRoiBlanc = caseArrivee;
							} else {
								sauveCaseRoi = caseRoiNoir;
								caseRoiNoir = caseArrivee;
							}
		
							// si on n'est pas en échec
							if (!verifEchecRoi(couleurPiece, caseArrivee)) {
								
								if (!testIA) {
									listeCasesPossiblesPrises.add(caseArrivee);
								} else {
									flag = true;
								}
							}
							
							// on revient dans la position initiale
							// on échange les positions						
							if (couleurRoi == Pion.BLANC) {
								caseRoiBlanc = sauveCaseRoi;
							} else {
								caseRoiNoir = sauveCaseRoi;
							}
						}
					}
				}
			}

			break;

		case Pion.REINE: // déplacement reine

			delta1 = new int[] { 0, -1, 1 };
			delta2 = new int[] { 0, -1, 1 };
			
			// on regarde toutes les cases accessibles
			// (les déplacement possibles sont matérialisé dans les deltas)
			// pas à pas pour détecter des pièces
			for (int i = 0; i < 3; i++) {
				for (int j = 0; j < 3; j++) {

					pas = 1;
					while ((delta1[i] != 0) || (delta2[j] != 0)) {
						
						ligneArrivee = (delta1[i] * pas) + ligneDepart;
						colonneArrivee = (delta2[j] * pas) + colonneDepart;
						
						if ((ligneArrivee >= 0)	&& (colonneArrivee < nbColonnes) && (ligneArrivee < nbLignes) && (colonneArrivee >= 0)) {

							// récupérer la case correspondante à la case d'arrivée
							caseArrivee = jeu.getCase(colonneArrivee,ligneArrivee);

							// si la case n'est pas occupée
							if (caseArrivee.estVide()) {
								
								// et qu'il n'y a pas d'échec
								if (!verifEchecRoi(couleurPiece, caseArrivee)) {									
									
									if (!testIA) {										
										listeCasesPossibles.add(caseArrivee);
									} else {
										flag = true;
									}
								}
								// si la case est occupée par une pièce de type roi,  on ne peut pas la prendre
								// si la case est occupée par une pièce de la couleur sélectionnée, on ne peut pas la prendre
							} else {

								if ((caseArrivee.getCouleur() != couleurPiece) && (caseArrivee.getType() != Pion.ROI)) {
									
									// vérification échec
									if (!verifEchecRoi(couleurPiece, caseArrivee)) {
										
										if (!testIA) {
											listeCasesPossiblesPrises.add(caseArrivee);
										} else {
											flag = true;
										}
									}
								}
								
								// on ne peut pas enjamber une pièce, et on en a rencontré une
								// on stoppe donc le processus
								break;
							}

						} else {
							break;
						}
					
						pas += 1;
					}
				}
			}
			break;
		}
		
		choixDepart = sauveChoixDepart;
		return flag;
	}


	// retourne true si le roque demandé est possible
	public boolean CheckRock() {

		boolean flag = false;

		// vérifier qu'on a sélectionné un roi
		if (choixDepart.getType() == Pion.ROI) {
			
			// récupérer la couleur du roi
			int couleurRoi = choixDepart.getCouleur();
			
			int ligneDepartRoi;
			int colonneDepartRoi;
			
			// position de départ du roi suivant sa couleur et le côté des pions du haut
			colonneDepartRoi = 3;
			
			// cas du roi noir
			if (couleurRoi == Pion.NOIR) {
				if (couleurPionHaut == Pion.NOIR) {
					ligneDepartRoi = 0;
					colonneDepartRoi = 4;
				} else {
					ligneDepartRoi = 7;
				}
			// cas roi blanc
			} else {
				if (couleurPionHaut == Pion.BLANC) {
					ligneDepartRoi = 0;
				} else {
					ligneDepartRoi = 7;
					colonneDepartRoi = 4;
				}
			}			

			// vérification du petit roque 0-0
			// vérifier que le roi se trouve toujours sur sa case de départ
			if ((choixDepart.getX() == colonneDepartRoi) && (choixDepart.getY() == ligneDepartRoi)) {
				
				// case d'arrivée du roi
				int colonneRoi = colonneDepartRoi + 2;
				
				if ((choixArrivee.getX() == colonneRoi) && (choixArrivee.getY() == ligneDepartRoi)) {
					
					// Columns colonneDepartRoi+1 to 6 must be empty: 5 and 6 from column 4, 4 to 6 from
					// column 3.
					boolean echec1 = false;
					
					// vérifier que les cases entre le roi et la tour sont vides
					for (int i = colonneDepartRoi + 1; i < 7; i++) {

						// si la case n'est pas libre, on stoppe
						if (!jeu.getCase(i, ligneDepartRoi).estVide()) {

							echec1 = true;
							break;
						}
					}

					// la tour doit se trouver dans la colonne 7
					if (!echec1 && jeu.getCase(7, ligneDepartRoi).getType() == Pion.TOUR) {
						
						Case caseRoque = jeu.getCase(colonneRoi, ligneDepartRoi);
						Case caseDepartRoque;
						
						// déplacement temporaire du roi vers sa case d'arrivée
						if (couleurRoi == Pion.BLANC) {
							caseDepartRoque = caseRoiBlanc;
							caseRoiBlanc = caseRoque;
						} else {
							caseDepartRoque = caseRoiNoir;
							caseRoiNoir = caseRoque;
						}

						// vérification échec après déplacement roi
						flag = !verifEchecRoi(couleurRoi, caseRoque);
						
						// échange position revient à l'original
						if (couleurRoi == Pion.BLANC) {
							caseRoiBlanc = caseDepartRoque;
						} else {
							caseRoiNoir = caseDepartRoque;
						}
					}
				}
			}

			// vérification du grand roque 0-0-0
			if ((choixDepart.getX() == colonneDepartRoi) && (choixDepart.getY() == ligneDepartRoi)) {

				// case d'arrivée du roi
				int colonneRoi = colonneDepartRoi - 2;

				if ((choixArrivee.getX() == colonneRoi) && (choixArrivee.getY() == ligneDepartRoi)) {

					// Columns colonneDepartRoi-1 down to 1 must be empty: 3 to 1 from column 4, 2 and 1
					// from column 3.
					boolean echec2 = false;

					// vérifier que les cases entre le roi et la tour sont vides
					for (int i = colonneDepartRoi - 1; i > 0; i--) {

						// si la case n'est pas libre, on stoppe
						if (!jeu.getCase(i, ligneDepartRoi).estVide()) {

							echec2 = true;
							break;
						}
					}
					
					// la tour doit se trouver dans la colonne 0
					if (!echec2 && jeu.getCase(0, ligneDepartRoi).getType() == Pion.TOUR) {
						
						Case caseRoque = jeu.getCase(colonneRoi, ligneDepartRoi);
						Case caseDepartRoque;
						
						// déplacement temporaire du roi vers sa case d'arrivée
						if (couleurRoi == Pion.BLANC) {
							caseDepartRoque = caseRoiBlanc;
							caseRoiBlanc = caseRoque;
						} else {
							caseDepartRoque = caseRoiNoir;
							caseRoiNoir = caseRoque;
						}
						
						// vérification échec après déplacement roi
						if (!verifEchecRoi(couleurRoi, caseRoque)) {
							flag = true;
						}
						
						// échange position revient à l'original
						if (couleurRoi == Pion.BLANC) {
							caseRoiBlanc = caseDepartRoque;
						} else {
							caseRoiNoir = caseDepartRoque;
						}
					}
				}
			}
		}

		return flag;

	}

	// *********************************************************************
	// * vérifier que la case d'arrivée fait partie des déplacements possibles
	// *********************************************************************
	public boolean checkDeplacementPossible() {
		
		// Reads the lists from the last non-test searchDeplacementPossibles; any later search or
		// refreshIndices replaces them.
		if (listeCasesPossibles.contains(choixArrivee)) {
			return true;
		} else {
			return false;
		}

	}
	
	// *********************************************************************
	// * vérifier que la case d'arrivée fait partie des prises possibles
	// *********************************************************************
	public boolean checkPrisePossible() {
		
		if (listeCasesPossiblesPrises.contains(choixArrivee)) {
			return true;
		} else {
			return false;
		}
	}
	
	// *********************************************************************
	// * @param : position tactile en x,y
	// *********************************************************************
	public boolean estDansPlateau(int positionX, int positionY) {
				
		// définir si on est dans la bonne plage en largeur
		boolean dansZoneX = ((positionX > decalageX) && (positionX < (largeurPlateauFinale + decalageX)));
		
		// définir si on est dans la bonne plage en hauteur
		boolean dansZoneY = ((positionY > decalageY) && (positionY < (hauteurPlateauFinale + decalageY)));
				
		return (dansZoneX && dansZoneY);
	}
	
	// *********************************************************************
	// * @param : position tactile en x,y
	// *********************************************************************
	public boolean estHelp(int positionX, int positionY) {

		int posX = 0, posY = 0;
		
		if (!"portrait".equals(conf.getParamPreferences("modeEcran"))) {
			posX = (int)largeurPlateauFinale + Plateau.decalageX + 100;
			posY = (int)hauteurPlateauFinale - 150;
		} else {
			posX = (int)largeurPlateauFinale - 150;
			posY = (int)hauteurPlateauFinale + decalageY + 100;
		}
				
		boolean dansX = ((positionX > posX) && (positionX < posX + 100));
		boolean dansY = ((positionY > posY) && (positionY < posY + 100));
				
		return (dansX && dansY);
	}
	
	// *********************************************************************
	// * @param : position tactile en x,y
	// *********************************************************************
	public boolean estPause(int positionX, int positionY) {

		int posX = 0, posY = 0;
		
		if (!"portrait".equals(conf.getParamPreferences("modeEcran"))) {
			posX = (int)largeurPlateauFinale + Plateau.decalageX + 100;
			posY = (int)hauteurPlateauFinale - 150;
		} else {
			posX = (int)largeurPlateauFinale / 2 - 100;
			posY = (int)hauteurPlateauFinale + decalageY + 120;
		}
				
		boolean dansX = ((positionX > posX) && (positionX < posX + 100));
		boolean dansY = ((positionY > posY) && (positionY < posY + 100));
				
		return (dansX && dansY);
	}
	
	// *********************************************************************
	// * @param : position tactile en x,y
	// *********************************************************************
	public boolean estPlay(int positionX, int positionY) {

		int posX = 0, posY = 0;
		
		if (!"portrait".equals(conf.getParamPreferences("modeEcran"))) {
			posX = (int)largeurPlateauFinale + Plateau.decalageX + 150;
			posY = (int)hauteurPlateauFinale - 150;
		} else {
			posX = (int)largeurPlateauFinale / 2 + 100;
			posY = (int)hauteurPlateauFinale + decalageY + 120;
		}
				
		boolean dansX = ((positionX > posX) && (positionX < posX + 100));
		boolean dansY = ((positionY > posY) && (positionY < posY + 100));
				
		return (dansX && dansY);
	}
	
	// *********************************************************************
	// * vérifier que la pièce sélectionnée sur le plateau appartient 
	// * au joueur courant
	// * @param : position X de la pièce
	// * @param : position Y de la pièce
	// * @param : couleur de la pièce
	// *********************************************************************
	public boolean checkPieceJoueurCourant(int positionX, int positionY, int couleur) {
		
		return (jeu.getCase(positionX, positionY).getCouleur() == couleur);
	}
	
	// *********************************************************************
	// * déplacer la tour dans le cas d'un roque
	// *********************************************************************
	public void moveTourRock() {
		
		int positionX = choixArrivee.getX();
		int positionY = choixArrivee.getY();
		
		// si le roi arrive à la colonne 6 ou 5 (suivant PH),
		// il s'agit du roque petit
		if ((positionX == 6) || (positionX == 5)) {
			
			moveTourPetitRock(positionY, choixArrivee.getCouleur());
		}
			
		// si le roi arrive à la colonne 2 ou 1 (suivant PH),
		// il s'agit du roque grand
		if ((positionX == 2) || (positionX == 1)) {
			
			moveTourGrandRock(positionY, choixArrivee.getCouleur());
		}
	}
	
	// *********************************************************************
	// * déplacement de la tour jouée dans le cas d'un roque petit
	// * @param : positionY 
	// * @param : couleur des pions de la pièce
	// *********************************************************************
	public void moveTourPetitRock(int positionY, int couleur) {
		
		int colonneDepart;
		int colonneArrivee = 5;
		int ligneArrivee;
		
		// récupérer le mode du jeu en cours pour la position
		// de la tour au départ
		int mode = jeu.getMode();
		
		if (mode == Jeu.MODE_JEU_ONLINE) {						
			
			// récup la position de la tour si dans le bon camp
			colonneDepart = (Integer.parseInt(conf.getParamPreferences("joueurDuel")) == Integer.parseInt(conf.getParamPreferences("joueurCourant")) ? 7 : 0);
						
			// prise en compte de la couleur et du pion haut
			// cas du Petit roque blanc
			if (couleur == Pion.BLANC) {
				if (couleurPionHaut == Pion.NOIR) {
					colonneArrivee = 5;
					ligneArrivee = 7;
				} else {
					colonneArrivee = 2;
					ligneArrivee = 0;
				}
			// cas du Petit roque noir
			} else {
				if (couleurPionHaut == Pion.BLANC) {
					colonneArrivee = 4;
					ligneArrivee = 7;
				} else {
					colonneArrivee = 3;
					ligneArrivee = 0;
				}
			}				
			
		} else {
			
			colonneDepart = 7;
			ligneArrivee = 0;	
			if (couleur == Pion.BLANC) {					
				ligneArrivee = 7;
			}			
		}
		
		// enlever la tour de sa colonne de départ
		jeu.getCase(colonneDepart, positionY).removePion();				
		
		// poser la tour sur la colonne d'arrivée
		jeu.getCase(colonneArrivee, ligneArrivee).setPion(couleur, Pion.TOUR);
	
	}
	
	// *********************************************************************
	// * déplacement de la tour jouée dans le cas d'un roque grand
	// * @param : positionY 
	// * @param : couleur des pions de la pièce
	// *********************************************************************	
	public void moveTourGrandRock(int positionY, int couleur) {
		
		int colonneDepart;
		int colonneArrivee = 3;
		int ligneArrivee = 7;
		
		// récupérer le mode du jeu en cours
		int mode = jeu.getMode();					
			
		if (mode == Jeu.MODE_JEU_ONLINE) {
			
			// récup la position de la tour si dans le bon camp
			colonneDepart = (Integer.parseInt(conf.getParamPreferences("joueurDuel")) == Integer.parseInt(conf.getParamPreferences("joueurCourant")) ? 0 : 7);
			
			// prise en compte de la couleur et du pion haut
			// cas du Grand roque blanc
			if (couleur == Pion.BLANC) {				
				if (couleurPionHaut == Pion.NOIR) {
					colonneArrivee = 3;
				} else {
					colonneArrivee = 4;
					ligneArrivee = 0;
				}
			// cas du Grand roque noir
			} else {
				if (couleurPionHaut == Pion.BLANC) {
					colonneArrivee = 2;
				} else {
					colonneArrivee = 5;
					ligneArrivee = 0;
				}
			}						
			
		} else {
			
			colonneDepart = 0;
			ligneArrivee = 0;
			if (couleur == Pion.BLANC) {					
				ligneArrivee = 7;
			}			
		}
		
		// enlever la tour de sa colonne de départ
		jeu.getCase(colonneDepart, positionY).removePion();
		
		// poser la tour sur la colonne d'arrivée
		jeu.getCase(colonneArrivee, ligneArrivee).setPion(couleur, Pion.TOUR);
		
	}
	
	// *********************************************************************
	// * diffusion du son correspondant au déplacement du pion
	// * @param : identifiant du son à diffuser
	// * @param : durée de diffusion
	// *********************************************************************
	public void diffuserSon(final int idMp3, final int duree) {
		
		// jouer le son si activé
		if ("on".equals(conf.getParamPreferences("switchSons"))) {
			
			// le post est indispensable pour afficher depuis un thread le résultat			
			((MainActivity) context).runOnUiThread(new Runnable() {			

				public void run() {

					final MediaPlayer mp = MediaPlayer.create(context, idMp3);
					mp.start();

					new Handler().postDelayed(new Runnable() {

						public void run() {

							try {
								mp.stop();
								mp.release();
							} catch (Exception e) {
								e.printStackTrace();
							}

						}

					}, duree);
				}
			});
		}
	}
	
	// *********************************************************************
	// * déplacemet du pion par rapport aux cases de départ et d'arrivée sélectionnées
	// *********************************************************************
	public void movePion() {
		
		// mise à jour drapeau
		if (this.gv.getFlagDebutPartie()) {

			getJeu().initChrono(Pion.BLANC);
			getJeu().initChrono(Pion.NOIR);
		}
		
		this.gv.setFlagDebutPartie(false);
		this.gv.setFlagReprisePartie(false);
		
		// prises effectives
		if (!choixArrivee.estVide()) {
								
			// récupérer la couleur de la pièce prise
			if (choixArrivee.getCouleur() == Pion.BLANC) {
				// These preferences tell affichageTextes which captured list highlights its last
				// entry; a move without capture clears both.
				listePrisesEffectivesBlancs.add(choixArrivee.getPion().getTypePion());
				
				conf.openEditor();
				conf.savePreferences("prisePieceBlanc", "true");
				conf.savePreferences("prisePieceNoir", "false");			
				conf.commit();
								
			} else {
				listePrisesEffectivesNoirs.add(choixArrivee.getPion().getTypePion());
				
				conf.openEditor();
				conf.savePreferences("prisePieceNoir", "true");
				conf.savePreferences("prisePieceBlanc", "false");			
				conf.commit();
			}
			
			String nomPion = Pion.getTypePion(choixArrivee.getPion().getType(), "avecArticle");
			
			// prévenir l'utilisateur vocalement			
			((MainActivity) context).messageVocal(MainActivity.getRandomPhrase("prise", nomPion));
			
			// afficher le score du joueur courant
			gv.addScore(gv.getJoueurCourant(), choixArrivee.getPion().getValeur(), false);
			
			diffuserSon(R.raw.blaster, 2000);			
		} else {
			
			diffuserSon(R.raw.whoosh, 1000);
			
			conf.openEditor();
			conf.savePreferences("prisePieceBlanc", "false");
			conf.savePreferences("prisePieceNoir", "false");
			conf.commit();
		}

		String nomPion = Pion.getTypePion(choixDepart.getType(), "sansArticle");
		Trace.addTrace(choixDepart.getCouleur(), 
				nomPion + " : de " + choixDepart.getPosition() + " à " + choixArrivee.getPosition());
			
		// doit-on choisir une nouvelle pièce en cas de promotion ?
		boolean changePion = false;
		
		// The bottom side promotes on row 0 and the top side on row 7. Modes 1 and 2 turn a bottom
		// pawn into a queen (6) without asking. In mode 2 the top side is not promoted here.
		if (choixDepart.getType() == Pion.PION) {
			
			// promotion pour le joueur du bas
			// si on atteint la ligne 0, il faut changer notre pièce
			if ((choixDepart.getCouleur() != couleurPionHaut) && (choixArrivee.getY() == 0)) {
				
				// en modes 1 et 2, promotion automatique en dame
				// sinon on propose le choix
				if (getJeu().getMode() == Jeu.MODE_JEU_AUTO || getJeu().getMode() == Jeu.MODE_JEU_LOCAL) {
					
					// choix du pion
					choixArrivee.setType(Pion.REINE);
					if (choixArrivee.getPion() != null) {
						choixArrivee.getPion().setType(Pion.REINE);
					} else {
						choixArrivee.setPion(choixDepart.getCouleur(), choixArrivee.getType());
					}
				} else {
					// show() returns at once. The piece is placed below with the square's current
					// type, and the click handler later sets the chosen type on the same square.
					choixPion(context);
				}
				changePion = true;
			}

			// promotion pour le joueur du haut
			// si on atteint la ligne 7, il faut changer notre pièce
			if ((choixDepart.getCouleur() == couleurPionHaut) && (choixArrivee.getY() == 7)) {
				
				if (getJeu().getMode() != Jeu.MODE_JEU_AUTO) {
					
					choixPion(context);
					changePion = true;
				}				
			}
		}

		// soit on ne change pas le type du pion et on réattribue son type par défaut
		if (!changePion) {
			// Without promotion the moving type is copied; with promotion the type already set on
			// the arrival square is kept.
			choixArrivee.setPion(choixDepart.getCouleur(), choixDepart.getType());
			
			// soit on change le type du pion et on le réattribue avec son nouveau type
		} else {
			choixArrivee.setPion(choixDepart.getCouleur(), choixArrivee.getType());
		}
		
		// enregistrer position caseDepart pour faire l'animation sur
		// le déplacement de la caseDepart à la caseArrivee
		int posDepartX = choixDepart.getX();
		int posDepartY = choixDepart.getY();
		// The start coordinates are stored on the arrival square so the animation can run from
		// there.
		choixArrivee.setMove(true, posDepartX, posDepartY);
		
		// suppression de la caseDepart
		choixDepart.removePion();

		// décocher la case de départ
		choixDepart.setChoix(false);
		
		// si on a bougé le roi, ajuster les coordonnées de la nouvelle caseRoi
		if (choixArrivee.getPion().getType() == Pion.ROI) {									
			// Check tests start from caseRoiBlanc or caseRoiNoir, so every king move must update
			// them here.
			if (choixArrivee.getCouleur() == Pion.BLANC) {
				caseRoiBlanc = choixArrivee;
			} else {
				caseRoiNoir = choixArrivee;
			}
		}
	}
	
	/**
	 * Labels map to types Tour 2, Cheval 4, Fou 3, Reine 6. The switch matches the label text, so
	 * renaming a label without its case leaves the type at 0. The dialog cannot be cancelled, only
	 * confirmed. In duel mode the chosen type is sent to the opponent together with the square.
	 */
	public void choixPion(Context context) {

		String label[] = { "Tour", "Cheval", "Fou", "Reine" };

		// spinner
		@SuppressWarnings({ "unchecked", "rawtypes" })
		ArrayAdapter myAdap = new ArrayAdapter(context,
				android.R.layout.simple_spinner_item, label);
		final Spinner sp = new Spinner(context);

		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		sp.setLayoutParams(lp);
		sp.setAdapter(myAdap);

		// alert dialog
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("Modification du Pion");

		builder.setCancelable(false);
		builder.setPositiveButton("Sélectionner", new DialogInterface.OnClickListener() {

			// si on appuie sur le bouton
			public void onClick(DialogInterface dialog,
					int which) {

				// pour trouver le choix de l'utilisateur
				String choix = sp.getSelectedItem().toString();

				int choicePion = 0;
				
				switch (choix) {
				case "Tour":
					choicePion = Pion.TOUR;
					break;
				case "Cheval":
					choicePion = Pion.CHEVAL;
					break;
				case "Fou":
					choicePion = Pion.FOU;
					break;
				case "Reine":
					choicePion = Pion.REINE;
					break;

				}
				
				// choix du pion
				choixArrivee.setType(choicePion);
				if (choixArrivee.getPion() != null) {
					choixArrivee.getPion().setType(choicePion);
				}

				// transmettre le nouveau type à l'adversaire en mode duel
				if (jeu.getMode() == Jeu.MODE_JEU_ONLINE) {										
					
					((MainActivity)context).sendChangeType(conf.getParamPreferences("roomDuel"), choixArrivee.getX(), choixArrivee.getY(), choicePion);
				}				

				dialog.dismiss();
			}
		});

		builder.setView(sp);

		try {
		builder.show();
		} catch (Exception e) {
			Log.e("choixPion", e.getMessage());
		}
	}	

	// **********************************************************************
	// * Suppression pion d'une case et ses repères
	// * @param : position X/Y de la case
	// **********************************************************************
	public void removePion(int x, int y) {

		// clear tous les repères
		jeu.clearReperes();

		// récupérer la case concernée
		Case caseArrivee = jeu.getCase(x, y);

		// suppression du pion et du choix
		caseArrivee.removePion();
		caseArrivee.setChoix(false);
		caseArrivee.setRepere(largeurCaseFinale, hauteurCaseFinale);
		choixDepart = caseArrivee;

	}

	// **********************************************************************
	// * Modification du type du pion
	// * @param : position X/Y de la case
	// **********************************************************************
	public void changeTypePion(int x, int y, int type) {

		// récupérer la case concernée
		Case caseArrivee = jeu.getCase(x, y);

		// définir le type du pion
		caseArrivee.setType(type);
		if (caseArrivee.getPion() != null) {
			caseArrivee.getPion().setType(type);
		}
	}

	// **********************************************************************
	// * Transfert ultime d'un pion d'une case à une autre		
	// * @param : position X/Y de la case d'arrivée
	// **********************************************************************		
	public void changePion(int x, int y, int couleur, int type) {

		// récupérer la case concernée
		Case caseArrivee = jeu.getCase(x, y);

		// si la case côté joueur adverse n'est pas vide
		if (!caseArrivee.estVide()) {
							
			// récupérer la couleur du pion pris
			if (caseArrivee.getCouleur() == Pion.BLANC) {
				
				listePrisesEffectivesBlancs.add(caseArrivee.getPion().getTypePion());
				
				conf.openEditor();
				conf.savePreferences("prisePieceBlanc", "true");
				conf.savePreferences("prisePieceNoir", "false");				
				conf.commit();

			} else {
				
				listePrisesEffectivesNoirs.add(caseArrivee.getPion().getTypePion());
				
				conf.openEditor();
				conf.savePreferences("prisePieceBlanc", "false");
				conf.savePreferences("prisePieceNoir", "true");				
				conf.commit();
			}
			
			diffuserSon(R.raw.blaster, 2000);
			
			// afficher le score du joueur courant uniquement quand le pion est pris par un autre joueur
			if (couleur == Integer.parseInt(conf.getParamPreferences("joueurDuel"))) {
				
				// mettre à jour le score du joueur et prévenir l'adversaire
				gv.sendMajScore(caseArrivee.getPion().getValeur(), "add", "prise");
			}
		} else {
			
			diffuserSon(R.raw.whoosh, 1000);
			
			conf.openEditor();
			conf.savePreferences("prisePieceBlanc", "false");		
			conf.savePreferences("prisePieceNoir", "false");	
			conf.commit();
		}

		// placer le pion dans la case concernée
		caseArrivee.setPion(couleur, type);
		
		// afficher le "repère" pour la case demandée pour l'indiquer en 
		// case d'arrivée
		caseArrivee.setRepere(largeurCaseFinale, hauteurCaseFinale);
		choixArrivee = caseArrivee;
		
		// enregistrer position caseDepart pour faire l'animation sur
		// le déplacement de la caseDepart à la caseArrivee
		int posDepartX = choixDepart.getX();
		int posDepartY = choixDepart.getY();
		choixArrivee.setMove(true, posDepartX, posDepartY);
		
		// promotion d'un pion joué à distance
		if (type == Pion.PION) {

			// A remote pawn reaching row 0 (bottom side) or row 7 (top side) opens the local
			// promotion dialog.
			if ((choixDepart.getCouleur() != couleurPionHaut) && (y == 0)) {

				choixPion(context);
			}

			if ((choixDepart.getCouleur() == couleurPionHaut) && (y == 7)) {

				choixPion(context);
			}
		}

		// si on a bougé le roi, ajuster les coordonnées de la nouvelle caseRoi
		if (caseArrivee.getPion().getType() == Pion.ROI) {

			if (caseArrivee.getCouleur() == Pion.BLANC) {
				caseRoiBlanc = caseArrivee;
			} else {
				caseRoiNoir = caseArrivee;
			}
		}
	}	
	
	// **********************************************************************
	// * Ajout d'un pion sur une case
	// * @param : position X/Y de la case
	// * @param : couleur du pion
	// * @param : type du pion
	// **********************************************************************	
	public void addPionCase(int x, int y, int couleur, int type) {

		// récupérer la case concernée
		Case caseArrivee = jeu.getCase(x, y);

		// initialiser la case avec ses caractéristiques
		caseArrivee.setPion(couleur, type);
		
		Trace.addTrace(couleur, "Pièce=" 
				+ Pion.getTypePion(type, "sansArticle")
				+ " : col=" + x 
				+ " ; lig=" + y);
		
		// mémoriser la case du roi
		if (type == Pion.ROI) {

			if (couleur == Pion.BLANC) {
				caseRoiBlanc = caseArrivee;
			} else {
				caseRoiNoir = caseArrivee;
			}
		}
	}
	
	// **********************************************************************
	// * Vérifier si une case est en mouvement
	// * @return : true si une case est en mouvement, false sinon
	// **********************************************************************	
	public boolean isMoving() {
		
		boolean flag = false;
		int j = 0;
		
		for (int k = 0; k < nbLignes; k++) {
			for (int i = 0; i < nbColonnes; i++) {
				
				if (jeu.getCase(i, k).isMoving()) {
					j += 1;
				}
			}
		}
		
		if (j > 0) {
			flag = true;
		}
		
		return flag;
	}
	
	// **********************************************************************
	// * Afficher les cases
	// * @param : le canvas de dessin
	// **********************************************************************
	public void afficherCases(Canvas canvas) {
		for (int j = 0; j < nbLignes; j++) {

			for (int i = 0; i < nbColonnes; i++) {

				// affichage des pions
				jeu.getCase(i, j).afficherPion(canvas);
				
				// affichage des repères si option activée
				if ("on".equals(conf.getParamPreferences("switchReperes"))) {
					jeu.getCase(i, j).afficherRepere(canvas);
				}
				
				// affichage des indices si option activée
				if ("on".equals(conf.getParamPreferences("switchIndices"))) {
					jeu.getCase(i, j).afficherIndice(canvas);
				}
			}

		}
	}

	public int getNbLignes() {

		return nbLignes;
	}	

}
