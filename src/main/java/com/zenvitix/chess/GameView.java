/*
 * Hosts the chess board on a SurfaceView. surfaceCreated builds a Plateau once, lays out the
 * pieces through initJeu and starts a GameLoopThread, while doDraw paints each frame and also
 * advances replay steps and the computer's turn. Touches run a two-step selection counted in
 * choixCompteur and check the move on the Plateau. The move is then played locally or sent through
 * MainActivity for online and multi-player rooms. State is shared through Config preferences such
 * as replay, joueurDuel, joueurCourant and gestionPub, and every game end stops both clocks, sets
 * flagGagnant and shows dialogs on the UI thread that may wait on a banner ad.
 */
package com.zenvitix.chess;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Chronometer;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

/**
 * Player numbers and piece colours are kept in separate fields, though setCouleurJoueurCourant
 * writes one value into both.
 */
public class GameView extends SurfaceView implements SurfaceHolder.Callback {

    /**
     * A new instance is created on every surfaceCreated, then stopped and joined in
     * surfaceDestroyed.
     */
    private GameLoopThread gameLoopThread;

    /**
     * Null until the first surfaceCreated; after that the same board is kept when the surface is
     * created again.
     */
    private Plateau plateau;
    /**
     * Player whose turn it is, joueur1 or joueur2; basculeJoueur flips it and basculeChronos reads
     * it to pick the clock to stop.
     */
    private int joueur;
    /**
     * Colour of the side allowed to move; doDraw asks for a computer move only when this is
     * Pion.NOIR.
     */
    private int couleurJoueur;
    /**
     * Set when a game ends; it blocks touches, replay steps and the draw check until initJeu,
     * basculeJoueur or setCouleurJoueurCourant clears it.
     */
    private boolean flagGagnant;
    private boolean debutPartie;
    private boolean reprisePartie;

    private Chronometer chrono1; 
    private Chronometer chrono2; 
	/**
	 * 0 while waiting for the square of the piece to move, 1 while waiting for its destination;
	 * every finished, cancelled or rejected move returns it to 0.
	 */
	private int choixCompteur;
	private Config conf;
    private Context context;
	private MainActivity main;
	/**
	 * Ad dialog helper used by affichagePub; inside popupNextStep, popupGagnant and askForNewGame
	 * a local AlertDialog named alert hides this field.
	 */
	private ViewDialog alert;

    private String urlAd;

	/**
	 * Player numbers; joueur2 moves first after initJeu.
	 */
	public static final int joueur1 = 1;
    public static final int joueur2 = 2;

    /**
     * Kinds passed to affichagePub and affichageGainSansPub: a hint for the current challenge, or
     * a points gift.
     */
    public static final int indice_challenge = 1;
    public static final int cadeau = 2;
	
	/**
	 * The context is cast to MainActivity, so this view only works inside that activity. Config
	 * reads its properties before the first getParamPreferences call. The surface callback is
	 * registered last so that surfaceCreated finds every field set.
	 */
	public GameView(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        setFocusable(true); 
        joueur = joueur2;
        flagGagnant = false;
        debutPartie = true;
        reprisePartie = false;
        choixCompteur = 0;

        this.context = context;
        this.main = (MainActivity)context;
        this.conf = new Config(context);
        conf.ReadProperties(context);
		this.urlAd = this.conf.getParamPreferences("urlAd");
        this.alert = new ViewDialog();
        
        getHolder().addCallback(this);
    }
	
	public Plateau getPlateau() {
        return plateau;
    }
	
	public String getJoueur1() {
        return main.getJoueur1();
    }

    public String getJoueur2() {
		return main.getJoueur2();
	}


	/**
	 * Returns the local side's colour: from the joueurDuel preference online, from couleurJoueur
	 * against the computer or in exercises, and 0 in any other mode. It dereferences plateau, so
	 * it is valid only after surfaceCreated.
	 */
	public int getJoueurDuel() {
		int	joueurDuel = 0;
		if(plateau.getJeu().getMode() == Jeu.MODE_JEU_ONLINE) {
 			joueurDuel = Integer.parseInt(this.conf.getParamPreferences("joueurDuel"));
		}
		if(plateau.getJeu().getMode() == Jeu.MODE_JEU_AUTO || plateau.getJeu().getMode() == Jeu.MODE_JEU_EXERCICE) {
			joueurDuel = this.couleurJoueur;
		}

		return joueurDuel;
	}

	/**
	 * Online the turn is read from the joueurCourant preference instead of the joueur field.
	 */
	public int getJoueurCourant() {
		int	joueurC = this.joueur;
		if(plateau.getJeu().getMode() == Jeu.MODE_JEU_ONLINE) {
 			 joueurC = Integer.parseInt(this.conf.getParamPreferences("joueurCourant"));
		}

		return joueurC;
	}

    public boolean getFlagDebutPartie() {
        return debutPartie;
    }

    public boolean getFlagGagnant() {
        return flagGagnant;
    }

    public boolean getFlagReprisePartie() {
        return reprisePartie;
    }

    /**
     * j = 1 stores the chronometer in chrono2 and j = 2 in chrono1; other values are ignored. The
     * fields are read only in surfaceCreated, when the board is first built.
     */
    public void setChronos(Chronometer c, int j) {
		switch(j) {
			case 1 : this.chrono2 = c;
					break;
			case 2 : this.chrono1 = c;		
					 break;			
		}
   }

    /**
     * Marks the origin square, then the destination square. setCheckBestMove does the same with
     * the other marker, and the replay step in doDraw chooses between the two.
     */
    public void setBestMove(int org_col, int org_rang, int dst_col, int dst_rang) {
    	plateau.setRepereBestMove(org_col, org_rang);
    	plateau.setRepereBestMove(dst_col, dst_rang);
	}

	public void setCheckBestMove(int org_col, int org_rang, int dst_col, int dst_rang) {
		plateau.setRepereCheckBestMove(org_col, org_rang);
		plateau.setRepereCheckBestMove(dst_col, dst_rang);
	}
	
	public void setPositionsPossibles(boolean reperePositionsPossibles) {
    	this.plateau.setReperePositionsPossibles(reperePositionsPossibles);
    }
	
	
    public void setFlagDebutPartie(boolean flag) {
        debutPartie = flag;
    }

    public void setFlagGagnant(boolean flag) {
        flagGagnant = flag;
    }

    public void setFlagReprisePartie(boolean flag) {
        reprisePartie = flag;
    }

	/**
	 * Adds points through Plateau and shows a toast only when message is true; popupGagnant passes
	 * false to credit silently.
	 */
	public void addScore(int j, int val, boolean message) {
        this.plateau.addScore(j,  val);
        if(message) {
            Toast.makeText(this.context, "Gain de "+val+" points", Toast.LENGTH_SHORT).show();
        }
	}

	/**
	 * Unlike addScore, it always shows the loss toast.
	 */
	public void soustractScore(int j, int val) {

		this.plateau.soustractScore(j,  val);
		Toast.makeText(this.context, "Perte de "+val+" points", Toast.LENGTH_SHORT).show();
		
	}

	/**
	 * Paints one frame and also moves the game on: replay steps, aid requests, the computer's turn
	 * and the draw check all run from each call. A null canvas returns before any of this, so no
	 * replay step is used up.
	 */
	public void doDraw(Canvas canvas) {

		if (canvas == null) {return ;}

		String replay = this.conf.getParamPreferences("replay");
		String mvtReplay;
		// A replay step runs only while replay is on, the game is not won and isChronoTarget holds
		// for the current player; the next position is requested right after this one is read.
		if("true".equals(replay) && !this.flagGagnant && getPlateau().getJeu().isChronoTarget(this.getJoueurCourant())) {
			mvtReplay = getPlateau().getJeu().getPositionReplay();
			String best = getPlateau().getJeu().getBestmoveReplay();
			getPlateau().getJeu().setNextPositionReplay(this.getJoueurCourant());
			// The end marker closes the replay. The preference is switched off first so that later
			// frames do not enter this branch again, then both clocks stop and flagGagnant blocks
			// further touches.
			if("end".equals(mvtReplay)) {
				this.conf.openEditor();
				this.conf.savePreferences("replay", "false");
				this.conf.commit();
				getPlateau().getJeu().stopChrono(1);
				getPlateau().getJeu().stopChrono(2);
				this.flagGagnant = true;

				// Counts finished replays. For example, a stored 3 becomes 4, which is above 3, so
				// a gift ad may be offered and the counter is reset to 0; a stored 1 is saved back
				// as 2.
				final int nbReplay = Integer.parseInt(this.conf.getParamPreferences("nbReplay")) + 1;

					this.main.runOnUiThread(new Runnable() {
						public void run() {
							Toast.makeText(context, "Replay termin\u00e9 !", Toast.LENGTH_SHORT).show();
							conf.openEditor();

							if(nbReplay>3) {

								final String gestionPub = conf.getParamPreferences("gestionPub");
						        if ("on".equals(gestionPub)) {
									affichagePub(5, 2, cadeau);
								}

								conf.savePreferences("nbReplay", "0");
							}
							else {
								conf.savePreferences("nbReplay", ""+nbReplay);
							}
							conf.commit();
						}
					});
			}
			else {
				// mvtReplay holds four characters: origin column, origin row, destination column
				// and destination row, the same layout onTouchEvent builds for moveHuman.
				int org_col0 = IA.getColonneFromLettre(mvtReplay.substring(0,1));
	            int org_rang0 = IA.getLigneFromLettre(mvtReplay.substring(1,2));
	            this.plateau.setChoixDepart(org_col0, org_rang0, "replay");
	            int dst_col0 = IA.getColonneFromLettre(mvtReplay.substring(2,3));
	            int dst_rang0 = IA.getLigneFromLettre(mvtReplay.substring(3,4));
	            this.plateau.setChoixArrivee(dst_col0, dst_rang0);
	            // Castling is checked before the move is posted, while the origin and destination
	            // chosen above are still current.
	            final boolean flagRock = this.plateau.CheckRock();
				this.main.runOnUiThread(new Runnable() {
		        public void run() {
		        		plateau.movePion(); 
	            	   if (flagRock) {
	            	      plateau.moveTourRock();
	            	   }
	                    }
				});

				// With switchIA true and a non-empty best move, the replayed move gets the
				// best-move marker when it equals best; otherwise best is shown with the check
				// marker.
				if(!"".equals(best) && "true".equals(this.conf.getParamPreferences("switchIA"))) {
					int org_col = IA.getColonneFromLettre(best.substring(0, 1));
			        int org_rang = IA.getLigneFromLettre(best.substring(1, 2));
			        int dst_col = IA.getColonneFromLettre(best.substring(2, 3));
			        int dst_rang = IA.getLigneFromLettre(best.substring(3, 4));
					
					if(mvtReplay.equals(best)) {
						this.setBestMove(org_col, org_rang, dst_col, dst_rang);
                    }
					else {
						this.setCheckBestMove(org_col, org_rang, dst_col, dst_rang);
					}

				}

				// Clocks are switched before the player, because basculeChronos reads joueur to
				// decide which clock stops.
				this.main.runOnUiThread(new Runnable() {
		        public void run() {
						basculeChronos();
						basculeJoueur();
                    }
				});
			}
		}

		canvas.drawColor(Color.WHITE);
		
		plateau.afficherPlateau(canvas);
		plateau.afficherCases(canvas);
		// Both kings are checked on every frame, not only after moves.
		plateau.verifEchecRoi(false, Pion.NOIR);
		plateau.verifEchecRoi(false, Pion.BLANC);

		// flagAideIA is cleared before the request, so one raised flag gives one request rather
		// than one per frame.
		if("on".equals(this.conf.getParamPreferences("switchAideIA")) && !plateau.isMoving() && (this.main.getFlagAideIA())) {
			this.main.setFlagAideIA(false);
			this.main.askBestMovestockfish();
		}

		plateau.affichageTextes(canvas, flagGagnant);

		// The computer moves only for black in auto or exercise mode, and only once no piece is
		// animating. IAturn is cleared first so that the frames that follow do not send the same
		// request again.
		if(!plateau.isMoving() && this.plateau.getJeu().getIAturn() && this.couleurJoueur == Pion.NOIR && (this.plateau.getJeu().getMode() == Jeu.MODE_JEU_AUTO || this.plateau.getJeu().getMode() == Jeu.MODE_JEU_EXERCICE)) {
		// déclencher l'algorithme de recherche du choix de l'ordinateur
			this.plateau.getJeu().setIAturn(false);
			this.plateau.getJeu().incNbTourIA();
			execChoixIA();
		}

		// In exercises the help button is drawn while checkNbTentativesKO holds. It is also drawn
		// below when joueur2 has overtime state 2 and help is unused.
		if(this.plateau.getJeu().getMode() == Jeu.MODE_JEU_EXERCICE && this.plateau.getJeu().checkNbTentativesKO()) {
			plateau.affichageHelp(canvas);
		}

		if(this.plateau.getJeu().getMode() == Jeu.MODE_JEU_AUTO || this.plateau.getJeu().getMode() == Jeu.MODE_JEU_EXERCICE) {
			String help_used = this.conf.getParamPreferences("flag_help_used");
			if(getPlateau().getJeu().getDepassement(joueur2) == 2 && "false".equals(help_used) && this.joueur == this.joueur2) {
				plateau.affichageHelp(canvas);
				this.main.messageVocal("Voulez-vous de l'aide ?");
				
				
			}
		}

		// Pause and play buttons are drawn only during an unfinished replay, matching the hit
		// tests in onTouchEvent.
		if("true".equals(replay) && !this.flagGagnant) {
				plateau.affichagePause(canvas);
				plateau.affichagePlay(canvas);

		}

		// The draw check stops once a result is set, so a finished game is not checked again.
		if(!flagGagnant) {plateau.checkPartieNulle();}

	}

	/**
	 * Reads the niveauIA preference on each call, so a level change applies to the next computer
	 * move.
	 */
	public void execChoixIA() {
		String niveau = this.conf.getParamPreferences("niveauIA");
		this.main.askMoveIAstockfish(niveau);
    }

    public void update() {

    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width,
            int height) {
    		
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {

	// The board is built and set up only once; a surface created again later keeps the game in
	// progress and only gets a new loop thread.
	if(this.plateau == null) {
        
		this.plateau = new Plateau(this, this.chrono1, this.chrono2);
		initJeu();
        }

		// A new thread is needed for each surface: the previous one was joined in
		// surfaceDestroyed, and a Thread cannot be started twice.
		gameLoopThread = new GameLoopThread(this);
		gameLoopThread.setRunning(true);
		gameLoopThread.start();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Loops until join succeeds, so an interrupt does not let the surface go away while the
        // loop thread still runs.
        boolean retry = true;
        this.gameLoopThread.setRunning(false);
        while (retry) {
            try {
                this.gameLoopThread.join();
                retry = false;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
	}
       
	
	
    }

    /**
     * Only ACTION_DOWN is handled, and only while no piece is animating and the game is
     * unfinished; every event is reported as consumed.
     */
    @Override
    public boolean  onTouchEvent(MotionEvent event) {
		int touchX = (int) event.getX();
        int touchY = (int) event.getY();
        int largFinal = 0;
        int hautFinal = 0;
        int choixColonne = 0;
        int choixRangee = 0;

		if (event.getAction() == MotionEvent.ACTION_DOWN && !this.plateau.isMoving() && !flagGagnant) {

		// couleurJoueur is worked out again on each tap: online from joueurDuel, otherwise black
		// for joueur1 and white for joueur2.
		if(this.plateau.getJeu().getMode() == Jeu.MODE_JEU_ONLINE) {
			couleurJoueur = Integer.parseInt(this.conf.getParamPreferences("joueurDuel"));
		}
		else if(this.joueur == this.joueur1) {
            couleurJoueur = Pion.NOIR;
		}
        else {
        	couleurJoueur = Pion.BLANC;
        }
			
		if (plateau.estDansPlateau(touchX, touchY)) {
			largFinal = Pion.getPionLargeurFinale();
			hautFinal = Pion.getPionHauteurFinale();
			choixColonne = Plateau.mappingPixelXPosition(touchX, largFinal);
			choixRangee = Plateau.mappingPixelYPosition(touchY, hautFinal);
			// A row outside the board's row count ends the tap without changing the selection.
			if (choixRangee < 0 || choixRangee >= plateau.getNbLignes())
				return true;
			switch(choixCompteur) {
			case 0:
				// Both preferences are parsed on every first tap in every mode, so they must hold
				// integers even offline.
				int joueurDuel = Integer.parseInt(this.conf.getParamPreferences("joueurDuel"));
				int joueurCourant = Integer.parseInt(this.conf.getParamPreferences("joueurCourant"));

			   	// A piece may be picked online only when the local colour is on turn, at any time
			   	// in local mode, and against the computer or in exercises only on joueur2's turn.
			   	if((joueurDuel == joueurCourant && this.plateau.getJeu().getMode() == Jeu.MODE_JEU_ONLINE) || this.plateau.getJeu().getMode() == Jeu.MODE_JEU_LOCAL || 
			   	   (this.plateau.getJeu().getMode() == Jeu.MODE_JEU_AUTO && this.joueur == this.joueur2) || 
			   	   (this.plateau.getJeu().getMode() == Jeu.MODE_JEU_EXERCICE && this.joueur == this.joueur2)){
						// Only a piece of couleurJoueur can be picked. After the pick, possible
						// moves are searched and are shown if the aid switch is on.
						if (plateau.checkPieceJoueurCourant(choixColonne, choixRangee, couleurJoueur)) {
								plateau.setChoixDepart(choixColonne, choixRangee, "human");
								choixCompteur++;
        						// Lancer ici le calcul des positions possibles
        						plateau.searchDeplacementPossibles(false, null);
								if("on".equals(conf.getParamPreferences("switchAidePositionsPossibles"))) {
									setPositionsPossibles(true);
								}

        				}
					}
					
			break;
			
			// Second tap: the destination is stored and moves are searched again before the
			// decision. Tapping the origin square again cancels the selection and clears its
			// markers.
			case 1:
				plateau.setChoixArrivee(choixColonne, choixRangee);
                
				plateau.searchDeplacementPossibles(false, null);
				Case caseObj = plateau.getChoixDepart();
                int x = caseObj.getX();
                int y = caseObj.getY();
                if (x == choixColonne && y == choixRangee) {
                    choixCompteur = 0;
                    caseObj.setChoix(false);
                    plateau.getChoixArrivee().setChoix(false);
                        caseObj.removeRepere();
						if("on".equals(conf.getParamPreferences("switchAidePositionsPossibles"))) {
			                setPositionsPossibles(false);
						}
                } else {
                		// A move is accepted if it is an ordinary move, a capture or castling.
                		// Castling is computed once and reused for the room messages and the local
                		// rook move.
                		final boolean rock = plateau.CheckRock();
					if ((plateau.checkDeplacementPossible() || plateau.checkPrisePossible() || rock)) {

						// Online the move is not played here. It is sent as a removal at the
						// origin and a change at the destination, and the turn passes only when
						// this device holds the turn.
						if(this.plateau.getJeu().getMode() == Jeu.MODE_JEU_ONLINE) {
							joueurDuel = Integer.parseInt(this.conf.getParamPreferences("joueurDuel"));
							joueurCourant = Integer.parseInt(this.conf.getParamPreferences("joueurCourant"));
							String roomTitle = this.conf.getParamPreferences("roomDuel");
							// this.joueur takes the turn from the preference; inside the block
							// below a local int named joueur hides it and holds the moving piece's
							// colour.
							this.joueur = joueurCourant;
							if(joueurDuel == joueurCourant) {
								int org_col = 0;
					            int org_rang = 0;
					            int dst_col = 0;
					            int dst_rang = 0;
					            int idPion = 0;
					            int joueur = 0;
					       
					            // On supprime de la grille le pion du joueur
								caseObj = plateau.getChoixDepart();
					        	org_col = caseObj.getX();
					            org_rang = caseObj.getY();
					            idPion = caseObj.getType();
					            joueur = caseObj.getCouleur();
					            this.main.sendRemovePion(roomTitle, org_col, org_rang);

					            // On déplace le sprite du pion du joueur
					            caseObj = plateau.getChoixArrivee();
					        	dst_col = caseObj.getX();
					            dst_rang = caseObj.getY();
					            this.main.sendChangePion(roomTitle, dst_col, dst_rang, joueur, idPion);

					            // The destination column selects the castling message: 6 or 5 is
					            // sent through sendPetitRock, and 2 or 1 through sendGrandRock.
					            if (rock) {
					            	if(dst_col == 6 || dst_col == 5) {
							      		this.main.sendPetitRock(roomTitle, joueur, dst_rang);	
					            	}

					            	if(dst_col == 2 || dst_col == 1) {
							      		this.main.sendGrandRock(roomTitle, joueur, dst_rang);	
					            	}
					            }

								// Overtime state 2 for the moving player sends a penalty along
								// with the move.
								if(this.getPlateau().getJeu().getDepassement(this.joueur) == 2) {       
		        					this.sendMajScore(Score.getPenaliteDepassementDuree(), "soustract", "p\u00e9nalit\u00e9");
               					}

                				// The turn passes to the other player and the stopped time of the
                				// player who just moved is sent with it. For example, joueur1
                				// moving sends joueur1's time and sets joueur to joueur2.
                				long timeToBeDisplayed;
								if(this.joueur == this.joueur1) {
									this.joueur = this.joueur2;
							 		timeToBeDisplayed = this.plateau.getJeu().getTimeWhenStopped(joueur1);
								}
								else {
									this.joueur = this.joueur1;
							  		timeToBeDisplayed = this.plateau.getJeu().getTimeWhenStopped(joueur2);
								}
								this.main.sendSetJoueur(roomTitle, this.joueur, timeToBeDisplayed);													
							}

						}
						else {
							// With IAmultiJoueurs on, the move goes to the roomIA room through the
							// same removal, change and castling messages as online. Otherwise a
							// best-move check is requested and the move, plus any rook move, is
							// played locally.
							if("true".equals(this.conf.getParamPreferences("IAmultiJoueurs"))) {
								String roomTitle = this.conf.getParamPreferences("roomIA");
								int org_col = 0;
					            int org_rang = 0;
					            int dst_col = 0;
					            int dst_rang = 0;
					            int idPion = 0;
					            int joueur = 0;
					       
					            // On supprime de la grille le pion du joueur
								caseObj = plateau.getChoixDepart();
					        	org_col = caseObj.getX();
					            org_rang = caseObj.getY();
					            idPion = caseObj.getType();
					            joueur = caseObj.getCouleur();
					            this.main.sendRemovePion(roomTitle, org_col, org_rang);

					            // On déplace le sprite du pion du joueur
					            Case caseArrivee = plateau.getChoixArrivee();
					        	dst_col = caseArrivee.getX();
					            dst_rang = caseArrivee.getY();
					            this.main.sendChangePion(roomTitle, dst_col, dst_rang, joueur, idPion);
					            if (rock) {
					            	if(dst_col == 6 || dst_col == 5) {
							      		this.main.sendPetitRock(roomTitle, joueur, dst_rang);	
					            	}

					            	if(dst_col == 2 || dst_col == 1) {
							      		this.main.sendGrandRock(roomTitle, joueur, dst_rang);	
					            	}
					            }
								
							}
							else {
              				this.main.askCheckBestMovestockfish();
	            
							plateau.movePion(); 
	            	   		if (rock) {
	            	      		plateau.moveTourRock();
	            	   		}
	            			}

            // Une fois le coup joué, on trace tout d'abord le move : move tracé
							String moveHuman = IA.getLettreFromColonne(caseObj.getX()) + IA.getLettreFromLigne(caseObj.getY()) +
						 	IA.getLettreFromColonne(plateau.getChoixArrivee().getX()) + IA.getLettreFromLigne(plateau.getChoixArrivee().getY());
							// The move string is made of letters for the departure column and row,
							// then the arrival column and row. It is traced with the FEN, and auto
							// mode also saves the running state.
							String fen = getPlateau().getJeu().getFEN("w");
	                	    this.main.sendTraceMove("human", fen, moveHuman);

		                    if(this.plateau.getJeu().getMode() == Jeu.MODE_JEU_AUTO) {
		                    	this.main.sendUpdatePartie(fen, "running", 0);
		     	            	this.conf.openEditor();
				                this.conf.savePreferences("etatJeu", "running");
				                this.conf.commit();
		                    }
		                    if(this.plateau.getJeu().getMode() == Jeu.MODE_JEU_EXERCICE) {
		                    	// Exercises count the player's moves here.
		                    	this.plateau.getJeu().incNbCoupsJoueur();
		                    }
						}


						// Local games only switch clocks and player. Auto and exercise games also
						// allow the help offer again by resetting flag_help_used.
						if(this.plateau.getJeu().getMode() == Jeu.MODE_JEU_LOCAL) {
						
                				basculeChronos();
								basculeJoueur();
						
						} 

						if(this.plateau.getJeu().getMode() == Jeu.MODE_JEU_AUTO || this.plateau.getJeu().getMode() == Jeu.MODE_JEU_EXERCICE) {
							basculeChronos();
							basculeJoueur();
							this.conf.openEditor();
			                this.conf.savePreferences("flag_help_used", "false");
			                this.conf.commit();						
                		}
                
						debutPartie = false;
						choixCompteur = 0;

						// Raising IAturn hands the next move to the computer, which a later doDraw
						// call picks up; other modes ask for a mate check instead.
						if(this.plateau.getJeu().getMode() == Jeu.MODE_JEU_AUTO || this.plateau.getJeu().getMode() == Jeu.MODE_JEU_EXERCICE) {
							this.main.setMenuRollback(true);
							this.plateau.getJeu().setIAturn(true);
						}
						if(this.plateau.getJeu().getMode() != Jeu.MODE_JEU_AUTO && this.plateau.getJeu().getMode() != Jeu.MODE_JEU_EXERCICE) {
                			this.main.checkMateStockfish();
						}

					}
					else {
						// Rejected move: a toast and an error sound, then both chosen squares lose
						// their selection and markers, and the next tap picks a new piece.
						this.main.runOnUiThread(new Runnable() {
							public void run() {
								Toast.makeText(context, "D\u00e9placement impossible", Toast.LENGTH_SHORT).show();
							}
						});
						plateau.diffuserSon(R.raw.erreur, 1000);
						choixCompteur = 0;
						caseObj.setChoix(false);
						caseObj.removeRepere();
						Case caseArrivee = plateau.getChoixArrivee();
						caseArrivee.setChoix(false);
						caseArrivee.removeRepere();
					}
				}
                
			
				break;
			}	
		}

		else {
			// Taps outside the board test the help, pause and play areas; pause and play apply
			// only during an unfinished replay.
			if(plateau.estHelp(touchX, touchY)) {
				
				final String gestionPub = this.conf.getParamPreferences("gestionPub");

				// While exercise help is available, the hint costs either an ad view or points.
				// Without ads the score must be strictly above the hint price, so a score equal to
				// it only shows the minimum-points toast.
				if(this.plateau.getJeu().getMode() == Jeu.MODE_JEU_EXERCICE && this.plateau.getJeu().checkNbTentativesKO()) {
					if ("on".equals(gestionPub)) {
						affichagePub(0, 2, indice_challenge);
					}
					else {
						if(this.getPlateau().getScore(joueur2) > Score.getPenaliteAskIndiceChallenge()) {
							affichageGainSansPub(Score.getPenaliteAskIndiceChallenge(), indice_challenge);
						}
						else {
							main.runOnUiThread(new Runnable(){
           						public void run(){
            						Toast.makeText(main, "Minimum "+Score.getPenaliteAskIndiceChallenge()+" points pour cette action !", Toast.LENGTH_SHORT).show();
            					}
           					});
						}
					}
				}
				// One offer per tap: the overtime help is not offered on top of the one above.
				else if(this.plateau.getJeu().getMode() == Jeu.MODE_JEU_AUTO || this.plateau.getJeu().getMode() == Jeu.MODE_JEU_EXERCICE) { 

					String help_used = this.conf.getParamPreferences("flag_help_used");
					// Overtime help gives the same hint offer as above in exercises, and a
					// best-move request at no cost in auto mode.
					if(this.getPlateau().getJeu().getDepassement(joueur2) == 2 && "false".equals(help_used)) {
						if(this.plateau.getJeu().getMode() == Jeu.MODE_JEU_EXERCICE) {

							if ("on".equals(gestionPub)) {
								affichagePub(0, 2, indice_challenge);
							}
							else {
								if(this.getPlateau().getScore(joueur2) > Score.getPenaliteAskIndiceChallenge()) {
									affichageGainSansPub(Score.getPenaliteAskIndiceChallenge(), indice_challenge);
								}
								else {
									main.runOnUiThread(new Runnable(){
			           							public void run(){
			            							Toast.makeText(main, "Minimum "+Score.getPenaliteAskIndiceChallenge()+" points pour cette action !", Toast.LENGTH_SHORT).show();
			            						}
			           					});
								}
							}
						}
						else {
							this.main.askBestMovestockfish();
						}
					}
				}
			}

			// Pause and play stop or restart only the clock of the player on turn.
			if("true".equals(this.conf.getParamPreferences("replay")) && !this.flagGagnant) {
				if(this.plateau.estPause(touchX, touchY)) {
    				pauseChronos();
					Toast.makeText(this.context, "Pause", Toast.LENGTH_SHORT).show();
				}

				if(this.plateau.estPlay(touchX, touchY)) { // reprise de la partie
					resumeChronos();
					Toast.makeText(this.context, "Play", Toast.LENGTH_SHORT).show();
				}

			}
		}

		}

		if(flagGagnant) {
			
			if (this.plateau.isMoving()) {
				return true;
			}
			
		}
		
        return true;

	}

	/**
	 * Shows a dialog on the UI thread that cannot be cancelled. niveauChallenge is read when the
	 * dialog is built and is the number of points lost on failure or won on success. Both outcomes
	 * end with nextChallenge.
	 */
	public void popupNextStep(String msg, String etape) { // etape : "Echec" = échec du challenge, toute autre valeur = challenge réussi
		this.main.runOnUiThread(new Runnable() {

            	public void run() {
					String etatChallenge = "Challenge gagn\u00e9";
					String etatManoeuvre = "Prochain challenge";
					int niveauChallenge = Integer.parseInt(conf.getParamPreferences("nivChallenge"));
					
					if("Echec".equals(etape)) {
						etatChallenge= "Challenge perdu";
						etatManoeuvre = "Essayer de nouveau";
					}
				AlertDialog.Builder b=new AlertDialog.Builder(context);

				b.setTitle(etatChallenge).setCancelable(false)
						.setPositiveButton(etatManoeuvre, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								
								// A failure counts one failed try and subtracts the challenge
								// level in points.
								if("Echec".equals(etape)) {
									getPlateau().getJeu().getPartie().incNbTentativesKO();
									sendMajScore(niveauChallenge, "soustract", "challenge");
								}
								

								dialog.cancel();
								// Success may show an interstitial when checkNbChallengesJoues
								// holds. It then resets failed tries and raises idChallenge by
								// one, for example "12" to "13", before adding points.
								if(!"Echec".equals(etape)) {
										
									if(getPlateau().getJeu().checkNbChallengesJoues()) {
										final String gestionPub = conf.getParamPreferences("gestionPub");
										
										if ("on".equals(gestionPub)) {
											affichagePubInterstitielle();
										}
									}

									getPlateau().getJeu().getPartie().setNbTentativesKO(0);
					
									String challenge;
									challenge = conf.getParamPreferences("idChallenge");
									conf.openEditor();
									conf.savePreferences("idChallenge", ""+(Integer.parseInt(challenge)+1));
									conf.commit();
									
									sendMajScore(niveauChallenge, "add", "challenge");
								}
									
								getPlateau().getJeu().nextChallenge();
								
							}
						});

				b.setMessage(msg);

				AdView mAdBannerView = null;
				final String gestionPub = conf.getParamPreferences("gestionPub");
				
				// The banner is set on the builder before create(); the listener is attached after
				// create() because it needs the dialog.
				if ("on".equals(gestionPub)) {
					mAdBannerView = addBannerPubToPopup(b);
				}
				
				AlertDialog alert = b.create();

				if ("on".equals(gestionPub)) {
					addListenerToPubBanner(alert, mAdBannerView, DialogInterface.BUTTON_POSITIVE);
				}
									
				alert.show();

				// Buttons exist only once show() has run, so they are disabled after it. With ads
				// on, the banner listener enables the button again on impression or load failure.
				if ("on".equals(gestionPub)) {								
					alert.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
				}
				else {
					alert.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
				}
								
			}
            });
		 

	}

	/**
	 * Plays a computer move directly: origin tagged "IA", then destination, then movePion.
	 */
	public void moveIA(int org_col, int org_rang, int dst_col, int dst_rang) {

		plateau.setChoixDepart(org_col, org_rang, "IA");
		plateau.setChoixArrivee(dst_col, dst_rang);
		plateau.movePion();
	}

	/**
	 * Also clears flagGagnant, sets messageVocal to "true" for the next voice message and refreshes
	 * the indices of the new position.
	 */
	public void basculeJoueur() {
				
		// bascule de joueur
        this.flagGagnant = false;
                                
        // Colours follow players: joueur2 plays white and joueur1 plays black.
        if (joueur == joueur1) {
           joueur = joueur2;
           couleurJoueur = Pion.BLANC;
        } else {
            joueur = joueur1;
            couleurJoueur = Pion.NOIR;
        }

		this.conf.openEditor();
		this.conf.savePreferences("messageVocal", "true");
		this.conf.commit();
		this.main.rafraichirIndices();
	}

	/**
	 * Stops the clock of the player on turn and starts the other's. Call it before basculeJoueur,
	 * which changes joueur.
	 */
	public void basculeChronos() {
		if (this.joueur == this.joueur1) {					
            plateau.getJeu().stopChrono(1);
            plateau.getJeu().startChrono(2); 
		} else {
            plateau.getJeu().stopChrono(2);
            plateau.getJeu().startChrono(1); 
		}
	}

	/**
	 * Does nothing while plateau is null; otherwise only the current player's clock is stopped.
	 */
	public void pauseChronos() {
		if(this.plateau != null) {
			if (this.joueur == this.joueur1) {					
            	this.plateau.getJeu().stopChrono(1);
			} else {
            	this.plateau.getJeu().stopChrono(2);
	 		}
		}
	}

	public void resumeChronos() {
		if(this.plateau != null) {
			if (this.joueur == this.joueur1) {					
            	this.plateau.getJeu().startChrono(1);
			} else {
            	this.plateau.getJeu().startChrono(2);
	 		}
		}
	}

	/**
	 * Ends the game: it records the result remotely, stops both clocks and sets flagGagnant. It
	 * then shows the result popup after a delay or, in exercises, the challenge outcome.
	 */
	public void affichageEchec(String nomCaseGagnant, String libEchecFinal) {
	     int col1 = 0;
	     int row1 = 0;
	     int couleurGagnant = 0;
	     // The first two characters of nomCaseGagnant name a square, and the colour of the piece on it is
	     // taken as the winner. An empty nomCaseGagnant leaves the winner at 0.
	     if(!"".equals(nomCaseGagnant)) {
		     col1 = IA.getColonneFromLettre(nomCaseGagnant.substring(0,1));
		     row1 = IA.getLigneFromLettre(nomCaseGagnant.substring(1,2));
		     // Square names are read with white at the bottom; when white is at the top the
		     // coordinates are mirrored, so column 2, row 1 becomes column 5, row 6.
		     if(getPlateau().getCouleurPionHaut() == Pion.BLANC) {
                col1 = 7 - col1;
                row1 = 7 - row1;
		     }		     
		     
		     // The winner is whatever colour stands on that square in Jeu, so nomCaseGagnant must
		     // name a square holding a piece of the winning side.
		     couleurGagnant = (getPlateau().getJeu().getCase(col1, row1)).getCouleur();
		 }

		String fen =  getPlateau().getJeu().getFEN("b");
  	 	this.main.sendUpdatePartie(fen, "finished", couleurGagnant);
		
		plateau.getJeu().stopChrono(1);
		plateau.getJeu().stopChrono(2);
		this.flagGagnant = true;

		// Outside exercises, auto and online modes save the finished state (other modes save
		// none), the voice message is enabled again, and popupGagnant follows three seconds later.
		if(getPlateau().getJeu().getMode() != Jeu.MODE_JEU_EXERCICE) {
			this.conf.openEditor();
			switch(getPlateau().getJeu().getMode()) {
				case Jeu.MODE_JEU_AUTO : this.conf.savePreferences("etatJeu", "finished");
						break;

		 		case Jeu.MODE_JEU_ONLINE : this.conf.savePreferences("etatJeuOnline", "finished");
						break;
			}

			 this.conf.commit();
			 this.conf.openEditor();		
             this.conf.savePreferences("messageVocal", "true");
             this.conf.commit();
		
			this.main.messageVocal(libEchecFinal);
			final int couleurGagnantFinal = couleurGagnant;
			// The Handler is created inside the UI runnable, so it posts back to the UI thread.
			this.main.runOnUiThread(new Runnable() {
				public void run() {
					Handler handler = new Handler();
					handler.postDelayed(new Runnable() {

					@Override
				    public void run() {
					popupGagnant(couleurGagnantFinal, libEchecFinal);
					}

					}, 3000); // popup affichée après 3 secondes

				}
			});

		}
		else {
			// In exercises a white win counts as solved; for example, nbCoupsMat 1 gives "1 coup"
			// and 3 gives "3 coups".
			if(couleurGagnant == Pion.BLANC) {
				int nbCoupsAmat = getPlateau().getJeu().getPartie().getNbCoupsMat();
				String s = "";
				if(nbCoupsAmat > 1) { s = "s"; }

				main.sendScoreChallenge("success");
				String success = "Vous avez r\u00e9ussi \u00e0 faire mat en "+nbCoupsAmat+" coup"+s+" !";
				popupNextStep(success, "Succ\u00e8s");
			}
			else {
				main.sendScoreChallenge("failed");
				String echec = "Echec et mat de l'adversaire : vous avez perdu !";
				popupNextStep(echec, "Echec");
			}
		}
		plateau.diffuserSon(R.raw.bang, 3000);
		

	}

	/**
	 * Online blitz timeout: the given colour is saved as the winner along with the finished state,
	 * and popupGagnant with "Timeout" follows after three seconds.
	 */
	public void endGameTimeoutOnlineBlitz(int couleurGagnantFinal) {
		
  	 	String fen =  getPlateau().getJeu().getFEN("b");
		final int couleurG = couleurGagnantFinal;
  	 	this.main.sendUpdatePartie(fen, "finished", couleurG);
		
		plateau.getJeu().stopChrono(1);
		plateau.getJeu().stopChrono(2);
		this.flagGagnant = true;

		
		this.conf.openEditor();
		this.conf.savePreferences("etatJeuOnline", "finished"); 
		this.conf.savePreferences("messageVocal", "true");
		this.conf.savePreferences("couleurGagnant", ""+couleurGagnantFinal);
		this.conf.commit();
		
		this.main.messageVocal("Timeout");
		
		// new Handler() binds to the calling thread's Looper, so this method must run on a thread
		// that has one, such as the UI thread.
		new Handler().postDelayed(new Runnable() {

					@Override
				    public void run() {
					popupGagnant(couleurG, "Timeout");
					}

					}, 3000);

				
		plateau.diffuserSon(R.raw.bang, 3000);
		

	}

	/**
	 * Asks for confirmation. Only "Oui" copies player names, colours, the top colour and captured
	 * pieces into Jeu before doBackupGrille saves the grid for the current player.
	 */
	public void sauverJeu() {
		final AlertDialog.Builder sauvegarderJeu = new AlertDialog.Builder(this.context);
                
        sauvegarderJeu.setTitle("Confirmation").setCancelable(false)
	        .setPositiveButton("Oui", new DialogInterface.OnClickListener() {
	        	public void onClick(DialogInterface dialog, int id) {
					
					getPlateau().getJeu().setJoueur1(getJoueur1());
					getPlateau().getJeu().setCouleurJoueur1(getPlateau().getCouleurJoueur1());
					getPlateau().getJeu().setJoueur2(getJoueur2());
					getPlateau().getJeu().setCouleurJoueur2(getPlateau().getCouleurJoueur2());
					getPlateau().getJeu().setCouleurHaut(getPlateau().getCouleurPionHaut());

    	    		getPlateau().getJeu().setListePrisesBlancs(plateau.getListePrisesEffectivesBlancs());
    	    		getPlateau().getJeu().setListePrisesNoirs(plateau.getListePrisesEffectivesNoirs());
	        		getPlateau().getJeu().doBackupGrille(getJoueurCourant());
	        		
	        	}
	        });
	     sauvegarderJeu.setNegativeButton("Non", new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int id) {
	        		dialog.cancel();
			}
		
	         });
		sauvegarderJeu.setMessage("Voulez-vous sauvegarder cette partie ? ");
		final AlertDialog myAlert = sauvegarderJeu.create();
		myAlert.show();

	}

	/**
	 * The same value is stored as colour and as player number, a new game is flagged and earlier
	 * traces are dropped.
	 */
	public void setCouleurJoueurCourant(int couleurCourant) {
		this.couleurJoueur = couleurCourant;
        this.joueur = couleurCourant; 
        this.debutPartie = true;
        this.flagGagnant = false;
        Trace.clear(); //Annule les traces d'une précédente partie
	}

	public void restaurerJeu(String mode) {
		this.plateau.getJeu().restoreJeu(mode);
	}

	public void selectPartieOnline(String mvtposition) {
	
		this.plateau.getJeu().selectPartieOnline(mvtposition);

	}

	/**
	 * Resets to a fresh game on the existing board: flags, computer turn, rollback menu, both
	 * clocks, pieces and replay preferences. joueur2 with white moves first.
	 */
	public void initJeu() {

	    debutPartie = true;
        reprisePartie = true;
        flagGagnant = false;

		Trace.clear(); //Annule les traces d'une précédente partie

		getPlateau().getJeu().setIAturn(false);
				
		this.main.setMenuRollback(false);

        this.joueur = joueur2;
        this.couleurJoueur = Pion.BLANC;

		plateau.initVariables();
		
		plateau.getJeu().initChrono(2);
		plateau.getJeu().initChrono(1);

		int coul = 0;
		int couleurAutre = 0;

		// The top colour comes from the board and the bottom gets the other one; pawns go on rows
		// 6 and 1, and back ranks on rows 7 and 0.
		coul = getPlateau().getCouleurPionHaut();

		if(coul == Pion.BLANC) { couleurAutre = Pion.NOIR; }
		else {couleurAutre = Pion.BLANC;}

	// Pièces du bas du plateau
		for(int i = 0 ; i < 8 ; i++) {
			plateau.addPionCase(i, 6, couleurAutre, Pion.PION); 
		}

		plateau.addPionCase(0, 7, couleurAutre, Pion.TOUR);
		plateau.addPionCase(7, 7, couleurAutre, Pion.TOUR);
		plateau.addPionCase(1, 7, couleurAutre, Pion.CHEVAL);
		plateau.addPionCase(6, 7, couleurAutre, Pion.CHEVAL);
		plateau.addPionCase(2, 7, couleurAutre, Pion.FOU);
		plateau.addPionCase(5, 7, couleurAutre, Pion.FOU);
		// ROI and REINE swap between columns 3 and 4 according to colour, in both halves of the
		// board.
		if (couleurAutre == Pion.BLANC) {
		    
		    	plateau.addPionCase(3, 7, couleurAutre, Pion.REINE);
		    	plateau.addPionCase(4, 7, couleurAutre, Pion.ROI);	
  		}
		else {
		    	plateau.addPionCase(4, 7, couleurAutre, Pion.REINE);
			plateau.addPionCase(3, 7, couleurAutre, Pion.ROI);
		}

	// Pièces du haut du plateau
		for(int i = 0 ; i < 8 ; i++) {
			// The loop body closes on this line; the back-rank placements that follow run once.
			plateau.addPionCase(i, 1, coul, Pion.PION); }
		    plateau.addPionCase(0, 0, coul, Pion.TOUR);
			plateau.addPionCase(7, 0, coul, Pion.TOUR);
			plateau.addPionCase(1, 0, coul, Pion.CHEVAL);
			plateau.addPionCase(6, 0, coul, Pion.CHEVAL);
			plateau.addPionCase(2, 0, coul, Pion.FOU);
			plateau.addPionCase(5, 0, coul, Pion.FOU);
			// The top side uses the opposite colour test from the bottom side, so both kings end
			// up in the same column.
			if (coul == Pion.NOIR) {
			    	plateau.addPionCase(3, 0, coul, Pion.REINE);
			    	plateau.addPionCase(4, 0, coul, Pion.ROI);
				}
		
			else {
			    	plateau.addPionCase(4, 0, coul, Pion.REINE);
			    	plateau.addPionCase(3, 0, coul, Pion.ROI);
			}

		// Clears the mate counter, the replay flag and the multi-player flag so that a new game
		// starts outside replay.
		this.conf.openEditor();
        this.conf.savePreferences("mvtMat", "0");
        this.conf.savePreferences("replay", "false");
        this.conf.savePreferences("IAmultiJoueurs", "false");

        this.conf.commit();
		this.main.rafraichirIndices();

    }

    /**
     * Shows the interstitial if one is loaded and then loads the next. Otherwise it asks for a
     * load and checks again at once, showing a toast when there is still none.
     */
    private void affichagePubInterstitielle() {
		//display interstitial admob
			
		if (this.main.mInterstitialAd != null) {
			this.main.mInterstitialAd.show(this.main);
			main.loadPubInterstitial();
    	} else {
      			Log.i("InterstitialAd", "The interstitial ad wasn't ready yet.");
      			this.main.loadPubInterstitial();
				if (this.main.mInterstitialAd != null) {
					this.main.mInterstitialAd.show(this.main);
      				this.main.loadPubInterstitial();
    			} else {
      				Toast.makeText(this.main, "Pub non affich\u00e9e", Toast.LENGTH_SHORT).show();
    			}
    	}
				
	}

	/**
	 * Points path without ads. indice_challenge charges gain_potentiel and asks for the hint;
	 * cadeau credits it, clears the gift badge, and stores today's date with collectePossible set
	 * to false. An unknown kind shows an empty dialog whose button only closes it.
	 */
	protected void affichageGainSansPub(final int gain_potentiel, final int affichePub) {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this.context);

		String message = "";
		String posButton = "";

		switch(affichePub) {
			case indice_challenge : message = "Visualiser l'indice pour "+gain_potentiel+" points"; 
			     	 posButton = "Accepter";
					 break;

			case cadeau : message = "Merci pour votre contribution !\nVous avez gagnez "+gain_potentiel+" points";
					 posButton = "Continuer";
					 break;

			default : message = "";	

		}

        alertDialogBuilder.setTitle("Information").setCancelable(false)
				    .setPositiveButton(posButton, new DialogInterface.OnClickListener() {
				        public void onClick(DialogInterface dialog, int id) {
							
							switch(affichePub) {
								case indice_challenge : 
								    	 sendMajScore(gain_potentiel, "soustract", "new"); // Annonce pour utiliser le service
					                	 main.askIndiceChallenge();
									 	 break;
								case cadeau : 
										 sendMajScore(gain_potentiel, "add", "pub");
										 
                						 main.setPastilleGift(false);
                						 String today = (new Socle()).today(1);

                						 conf.openEditor();
                						 conf.savePreferences("collectePossible", "false");
        				    			 conf.savePreferences("date_score", today);
            	        				 conf.commit();
										 break;

								default : break;	 

							}
					      
							dialog.cancel();
						}
					});

		alertDialogBuilder.setMessage(message);
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();

	}
							
	/**
	 * Ad path: watching runs execPub on the ViewDialog field with the gain, alertPub and kind;
	 * refusing only reports the refusal through sendInfosPub.
	 */
	protected void affichagePub(final int gain_potentiel, final int alertPub, final int affichePub) {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this.context);

		String message = "";
		String negButton = "";

		switch(affichePub) {
			case indice_challenge : message = "Visualiser cette annonce pour avoir un indice sur le challenge en cours"; 
			     	 negButton = "Refuser l'indice";
					 break;

			case cadeau : message = "Pour collecter votre gain de "+gain_potentiel+" points, regardez cette annonce. Quel est votre choix ?";
					 negButton = "Refuser le gain";
					 break;

			default : message = "";	

		}

        alertDialogBuilder.setTitle("Accord affichage annonce").setCancelable(false)
				    .setPositiveButton("Regarder l'annonce", new DialogInterface.OnClickListener() {
				        public void onClick(DialogInterface dialog, int id) {
					
					      alert.execPub(main, alertPub, gain_potentiel, affichePub);

					      dialog.cancel();
						}
					})
				   .setNegativeButton(negButton, new DialogInterface.OnClickListener() {
				   		public void onClick(DialogInterface dialog, int id) {
                			main.sendInfosPub(0, 1, 0);
				   			dialog.cancel();
				   		}
                            });

		alertDialogBuilder.setMessage(message);
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();

	}

	/**
	 * Keeps the level within 0 to 20. For example, 7 up gives 8, 20 up stays 20 and 0 down stays
	 * 0; any other direction returns the level unchanged.
	 */
	private int majLevel(int level, String sens) {
		switch(sens) {
		 case "up" : if(level < 20) {level++;}
		            break;

		 case "down" : if(level > 0) {level--;}
		            break;

		}

		return level;
	}
    
	/**
	 * Works out the offered gain and the winner text from the result label and mode, then shows
	 * the result dialog on the UI thread. Only auto-mode mates set messageNotif, and it is sent
	 * only when apk.mode is "prod".
	 */
	private void popupGagnant(int couleurGagnant, String libEchec) {
       

		String niveauIA = this.conf.getParamPreferences("libNiveauIA");
		String param_apk_mode = this.conf.getParam("apk.mode");

		int gain_potentiel = 0;
		int niveau_potentiel = 0;
		String messageNotif = "";
		String couleur = "blancs";
		String gagnants = "noirs";


		if("Echec et mat".equals(libEchec)) {

			if(this.plateau.getJeu().getMode() == Jeu.MODE_JEU_AUTO) {

				    // Beating the computer offers gainPotentielIA points and sends a level one
				    // above niveauIA, capped at 20; losing credits joueur1 50 points silently and
				    // offers 5.
				    if(couleurGagnant == Pion.BLANC) {
					 	
					 String niveau = this.conf.getParamPreferences("niveauIA");
		    		 gain_potentiel = Integer.parseInt(this.conf.getParamPreferences("gainPotentielIA"));
					 String moreinfos = ("personnalis\u00e9".equals(niveauIA))?(niveauIA+" : "+niveau):niveauIA;

					 niveau_potentiel = Integer.parseInt(niveau);
		    		 this.main.sendMajLevel(majLevel(niveau_potentiel, "up"));

					 messageNotif = getJoueur2()+" vient de gagner \u00e0 ChessExpress contre l'IA niveau "+moreinfos;
					 gagnants = "blancs";
				    }
					else {
					  
					  addScore(joueur1, 50, false);	
					  String niveau = this.conf.getParamPreferences("niveauIA");
					  String moreinfos = ("personnalis\u00e9".equals(niveauIA))?(niveauIA+" : "+niveau):niveauIA;
					  messageNotif = getJoueur2()+" vient de perdre \u00e0 ChessExpress contre l'IA niveau "+moreinfos;
					  gain_potentiel = 5;
					 
					}

		    }
            else if(this.plateau.getJeu().getMode() == Jeu.MODE_JEU_ONLINE) {
				// Online the local side is offered Score.getGainMatOnline when it won and 5
				// otherwise; a black win keeps the default "noirs".
				gain_potentiel = (getJoueurDuel() == couleurGagnant)?Score.getGainMatOnline():5;
				if(couleurGagnant == Pion.BLANC) {
					gagnants = "blancs";
				}
            }
            else {
				// Other modes offer 50 points and leave gagnants empty.
				gain_potentiel = 50;
				gagnants = "";
			}
		}
		else if("Timeout".equals(libEchec)) {
			String prefJoueur;

			// A white winner reads scoreBlitzJoueur2, and a black one reads scoreBlitzJoueur1 with
			// the text "noirs". The gain is set only when the winner is the local joueurDuel
			// colour, as the online mate gain plus that stored score.
			if(couleurGagnant == Pion.BLANC) {
				prefJoueur = "scoreBlitzJoueur2";
			}
			else {
				prefJoueur = "scoreBlitzJoueur1";
				couleur = "noirs";
			}

			// si le joueur gagnant est celui du duel en cours, on ajoute le gain au score du joueur
			if(couleurGagnant == Integer.parseInt(this.conf.getParamPreferences("joueurDuel"))) {
				String scoreJoueur = this.conf.getParamPreferences(prefJoueur);
				gain_potentiel = Score.getGainMatOnline() + Integer.parseInt(scoreJoueur);
			}

			gagnants = couleur;
		}
		else if(this.plateau.getJeu().getMode() != Jeu.MODE_JEU_AUTO) {
			gagnants = "";
			gain_potentiel = 5;
		}
		else {
			String niveau = this.conf.getParamPreferences("niveauIA");
			addScore(joueur1, Score.getGainUnitairePatParNiveauIA() * Integer.parseInt(niveau), false);
			gain_potentiel = Score.getGainUnitairePatParNiveauIA() * Integer.parseInt(niveau);
			gagnants = "";
		}

		final String msgMat = "Les "+gagnants+" ont gagn\u00e9";
		final String libEchecFinal = libEchec;
		final int couleurGagnantFinal = couleurGagnant;
		final int gain = gain_potentiel;

		this.main.runOnUiThread(new Runnable() {
                    public void run() {

	
		if("Echec et mat".equals(libEchecFinal) || "Timeout".equals(libEchecFinal)) {
			Toast.makeText(context, msgMat, Toast.LENGTH_LONG).show();
		}
		else if("Pat".equals(libEchecFinal)) {
			Toast.makeText(context, "Egalit\u00e9 !", Toast.LENGTH_LONG).show();
		}
		else {
			Toast.makeText(context, "Partie nulle !", Toast.LENGTH_LONG).show();
			main.messageVocal("Egalit\u00e9, partie nulle");
		}


		AlertDialog.Builder b=new AlertDialog.Builder(context);
		b.setTitle(libEchecFinal+" !").setCancelable(false)
				.setNegativeButton("Fermer", new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int id) {

						// Closing collects any positive gain, through an ad or directly, and in
						// auto mode proposes a new game.
						if(gain > 0) {
							
							final String gestionPub = conf.getParamPreferences("gestionPub");
						    if ("on".equals(gestionPub)) {
						    	affichagePub(gain, 2, cadeau);
							}
							else {
								affichageGainSansPub(gain, cadeau);
							}
						}
			
						if(getPlateau().getJeu().getMode() == Jeu.MODE_JEU_AUTO) {askForNewGame(libEchecFinal, couleurGagnantFinal);}
						dialog.cancel();
					}
				});
									
		// Mate and timeout show the winner text; any other label shows the draw message.
		if("Echec et mat".equals(libEchecFinal) || "Timeout".equals(libEchecFinal) ) {
			b.setMessage(msgMat);
		}
		else {
			b.setMessage("Egalit\u00e9 !");
		}

		AdView mAdBannerView = null;
		final String gestionPub = conf.getParamPreferences("gestionPub");
		
		if ("on".equals(gestionPub)) {
			mAdBannerView = addBannerPubToPopup(b);
		}
		
		AlertDialog alert = b.create();

		if ("on".equals(gestionPub)) {
			addListenerToPubBanner(alert, mAdBannerView, DialogInterface.BUTTON_NEGATIVE);
		}
									
		alert.show();

		if ("on".equals(gestionPub)) {								
			alert.getButton(DialogInterface.BUTTON_NEGATIVE).setEnabled(false);
		}
		else {
			alert.getButton(DialogInterface.BUTTON_NEGATIVE).setEnabled(true);
		}
									
			
		
		}
		});
		if(!"".equals(messageNotif) && "prod".equals(param_apk_mode)) {
			this.main.sendNotificationToFriends(messageNotif);
		}

	}

	/**
	 * The proposed level starts from niveauCurrent and goes one up after a white mate or one down
	 * after a black mate. For example, 20 after a white mate gives 21, which is out of range, so
	 * no dialog appears.
	 */
	private void askForNewGame(String libEchecFinal, int couleurGagnantFinal) {

		String niveau = this.conf.getParamPreferences("niveauCurrent");
		int nv_jeuIA = Integer.parseInt(niveau);

		if("Echec et mat".equals(libEchecFinal)) {
			if(couleurGagnantFinal == Pion.BLANC) { nv_jeuIA += 1;}
			else {nv_jeuIA -= 1;}
		}					    	
							    
		if(nv_jeuIA >= 0 && nv_jeuIA <= 20) {
			final String pNiveau = ""+nv_jeuIA;										
			final String msgNllePartie = "Voulez-vous faire une autre partie contre l'IA au niveau "+pNiveau+" ?";

						
			main.runOnUiThread(new Runnable() {
			        public void run() {
					AlertDialog.Builder b=new AlertDialog.Builder(context);

					b.setTitle("Nouvelle partie").setCancelable(false)
						.setNegativeButton("Non", new DialogInterface.OnClickListener() {
										    	
							public void onClick(DialogInterface dialog, int id) 
								{dialog.cancel();}
						})
						.setPositiveButton("Oui", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
											  
							    main.execNewGameIAdirect(pNiveau);
		                        dialog.cancel();
			                    }
						});
					b.setMessage(msgNllePartie);
		
					AdView mAdBannerView = null;
					final String gestionPub = conf.getParamPreferences("gestionPub");
		
					if ("on".equals(gestionPub)) {
						mAdBannerView = addBannerPubToPopup(b);
					}
		
					AlertDialog alert = b.create();

					// BUTTON_NEUTRAL : réactiver les deux boutons
					if ("on".equals(gestionPub)) {
						addListenerToPubBanner(alert, mAdBannerView, DialogInterface.BUTTON_NEUTRAL);
					}
									
					alert.show();

					// With ads on, both buttons start disabled until the banner listener enables
					// them again.
					if ("on".equals(gestionPub)) {								
						alert.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
						alert.getButton(DialogInterface.BUTTON_NEGATIVE).setEnabled(false);
					}
					else {
						alert.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
						alert.getButton(DialogInterface.BUTTON_NEGATIVE).setEnabled(true);
					}
								}
				});										    
		}

	}

	/**
	 * Initializes the Mobile Ads SDK on each call, sets a banner with the idPubBanniere unit as
	 * the dialog view and starts loading it. It must be called on the builder before create().
	 */
	private AdView addBannerPubToPopup(AlertDialog.Builder b) {
	    // Initialize the Mobile Ads SDK
		
		MobileAds.initialize(context, new OnInitializationCompleteListener() {
				@Override
				public void onInitializationComplete(InitializationStatus initializationStatus) {

				}
		});

        AdView mAdBannerView = new AdView(context);
        
		mAdBannerView.setAdSize(AdSize.BANNER);
		mAdBannerView.setAdUnitId(conf.getParamPreferences("idPubBanniere"));

		b.setView(mAdBannerView);
							
		// Create an ad request.
		AdRequest.Builder adRequestBuilder = new AdRequest.Builder();

		// Start loading the ad in the background.
		mAdBannerView.loadAd(adRequestBuilder.build());

		return mAdBannerView;
	}

	/**
	 * The button named by typeButton is enabled when the banner records an impression or fails to
	 * load, with BUTTON_NEUTRAL standing for both the positive and the negative buttons. A
	 * successful load alone enables nothing.
	 */
	private void addListenerToPubBanner(final AlertDialog dialog, final AdView mAdBannerView, final int typeButton) {
		mAdBannerView.setAdListener(new AdListener() {
			@Override
			public void onAdLoaded() {
									
			}
									
			@Override
			public void onAdFailedToLoad(LoadAdError adError) {
				// Code to be executed when an ad request fails.
				if(typeButton == DialogInterface.BUTTON_NEUTRAL) {
					dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
					dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setEnabled(true);
				}
				else {
					dialog.getButton(typeButton).setEnabled(true);
				}
			}
			
			@Override
			public void onAdImpression() {
				if(typeButton == DialogInterface.BUTTON_NEUTRAL) {
					dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
					dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setEnabled(true);
				}
				else {
					dialog.getButton(typeButton).setEnabled(true);
				}
			
				
			}
			
			@Override
			public void onAdOpened() {
			
			}

			@Override
			public void onAdClicked() { }

			@Override
			public void onAdClosed() { }
				
		});
	}

	public void resetScoreIA() {
    	this.getPlateau().resetScoreIA();
    }
	
	/**
	 * Score changes go through MainActivity, with methode set to "add" or "soustract" and a
	 * comment label.
	 */
	public void sendMajScore(int val, String methode, String comment) {

    	this.main.sendMajScore(val, methode, comment);

    }

}
