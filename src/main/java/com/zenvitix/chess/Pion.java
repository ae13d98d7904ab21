/*
 * Models one chess piece: its type, colour and board cell, how it maps to letter codes, French
 * names, FEN letters and point values, and how it draws itself on a Canvas. Drawing goes through
 * setImage. It scales a drawable to a fraction of Plateau's cell size and, as a side effect,
 * stores that size in the static largeurFinale and hauteurFinale shared by every piece. afficher
 * turns the cell into pixels with Plateau's mapping. After setMove(true, ...) it slides the image
 * toward that cell by a fixed step on each call. Each constructor reloads the static Config that
 * the static drawing helpers read, so a Pion must be built before afficherPrise or
 * getDimPiecePrise run.
 */
package com.zenvitix.chess;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

public class Pion {

	private Context mContext;
	private BitmapDrawable img = null;
	private BitmapDrawable imgCoche = null;
	/**
	 * Pixel position where the image was last drawn; during an animation it advances from (xd, yd)
	 * by one step per afficher call.
	 */
	private int x;
	private int y;
	/**
	 * Pixel position of the departure cell, set by setMove and used only to choose the direction
	 * of travel.
	 */
	private int xd;
	private int yd;
	/**
	 * Pixels moved per afficher call along each axis while animating.
	 */
	private int speedX=40;
	private int speedY=40;
	private boolean move=false;

	/**
	 * Shared by all pieces and replaced by each constructor; the static helpers read the piece
	 * theme and marker preferences from it.
	 */
	private static Config conf;
	
	/**
	 * Board cell (column, row) of the piece; afficher converts it to pixels and uses it as the
	 * animation target.
	 */
	private int posX;
	private int posY;
	private int type;
	private int couleur;
	/**
	 * Size of the last image scaled by setImage, whatever piece or coefficient that was for; pixel
	 * mapping and frame bounds read it afterwards.
	 */
	private static float largeurFinale;
	private static float hauteurFinale;
	private int pionW;
	private int pionH;
	private int wEcran;
	private int hEcran;
	
	public static final int VIDE  	= 0;

	public static final int PION   = 1;
	public static final int TOUR   = 2;
	public static final int FOU    = 3;
	public static final int CHEVAL = 4;
	public static final int ROI    = 5;
	public static final int REINE    = 6;


	public static final int NOIR  = 1;
	public static final int BLANC = 2;
	
	public Pion(Context c, int x, int y, int couleur, int type){
		mContext  = c;
		posX = x;
		posY = y;
		this.couleur = couleur;
		this.type    = type;
		
		//Charger la configuration de l'application
		conf = new Config(c);
		conf.ReadProperties(c);
		
	}
	
	public static int getPionLargeurFinale(){
		return (int)largeurFinale;
	}

	public static int getPionHauteurFinale(){
		return (int)hauteurFinale;
	}

	public int getType(){
		return type;
	}
	
	public String getTypePion(){
		String type_piece="";
		
		switch(type){
			case PION:
				type_piece="P";
				break;
			case TOUR:
				type_piece="T";
				break;
			case FOU:
				type_piece="F";
				break;
			case CHEVAL:
				type_piece="C";
				break;
			case ROI:
				type_piece="Roi";
				break;
			case REINE:
				type_piece="R";
				break;
		}
		
		return type_piece;
	}
	
	public static int getTypePion(String nom){
		int type=VIDE;
		switch(nom){
			case "P":
				type=PION;
				break;
			case "T":
				type=TOUR;
				break;
			case "F":
				type=FOU;
				break;
			case "C":
				type=CHEVAL;
				break;
			case "R":
				type=REINE;
				break;
			case "Roi":
				type=ROI;
				break;
		}
		return type;
	}
	
	/**
	 * French piece name, prefixed with its article when article is "avecArticle": TOUR gives
	 * "d'une Tour" and FOU gives "d'un Fou". Any other article value gives the bare name, and an
	 * unknown type gives "pièce".
	 */
	public static String getTypePion(int type,String article){
		
		String type_piece="";
		String article_piece="d'une";
		
		switch(type){
		case PION:
			type_piece="Pion";
			article_piece="d'un";
			break;
		case TOUR:
			type_piece="Tour";
			break;
		case FOU:
			type_piece="Fou";
			article_piece="d'un";
			break;
		case CHEVAL:
			type_piece="Cheval";
			article_piece="d'un";
			break;
		case ROI:
			type_piece="Roi";
			article_piece="d'un";
			break;
		case REINE:
			type_piece="Reine";
			break;
		default:
			type_piece="pièce";
			break;
		}
		
		if ("avecArticle".equals(article)){
			type_piece = article_piece+" "+type_piece;
		}
		
		return(type_piece);
	}
	
	/**
	 * Material value: pawn 1, knight and bishop 3, rook 5, queen 10, king 50, and 0 for any other
	 * type.
	 */
	public int getValeur(){
		
		int valeur=0;
		
		switch(type){
		case PION:
			valeur=1;
			break;
		case TOUR:
			valeur=5;
			break;
		case FOU:
			valeur=3;
			break;
		case CHEVAL:
			valeur=3;
			break;
		case ROI:
			valeur=50;
			break;
		case REINE:
			valeur=10;
			break;
		}
		
		return(valeur);
	}
	
	/**
	 * Standard FEN letter, upper case for BLANC and lower case for any other colour; an unknown
	 * type gives an empty string.
	 */
	public String getFENPion(){
		String type_piece="";
		
		switch(type){
			case PION:
				type_piece=(couleur==BLANC ? "P":"p");
				break;
			case TOUR:
				type_piece=(couleur==BLANC ? "R":"r");
				break;
			case FOU:
				type_piece=(couleur==BLANC ? "B":"b");
				break;
			case CHEVAL:
				type_piece=(couleur==BLANC ? "N":"n");
				break;
			case ROI:
				type_piece=(couleur==BLANC ? "K":"k");
				break;
			case REINE:
				type_piece=(couleur==BLANC ? "Q":"q");
				break;
		}
		return(type_piece);
	}
	
	/**
	 * Drawable name is the piece letter (d for the queen) plus b for BLANC or n otherwise, plus a
	 * theme suffix.
	 */
	private static String getNomPiece(int t_piece,int coul){
		
		String nomf="";
		String s="";
		String theme_pieces="";
		
		theme_pieces=conf.getParamPreferences("pieces");
		// The suffix is the last character of the "pieces" preference, but "0", an empty value or
		// a value ending in 1 give none. A value ending in 3 turns a white rook into "tb3", while
		// theme 1 gives plain "tb".
		if (theme_pieces.length()>0 && !"0".equals(theme_pieces)){
			s = s+theme_pieces.charAt(theme_pieces.length()-1);
			if ("1".equals(s)){
				s="";
			}
		}
		else{
			s="";
		}

		switch(t_piece){
			case PION:
				nomf = (coul==BLANC ? "pb"+s:"pn"+s);
				break;
			case TOUR:
				nomf = (coul==BLANC ? "tb"+s:"tn"+s);
				break;
			case FOU:
				nomf = (coul==BLANC ? "fb"+s:"fn"+s);
				break;
			case CHEVAL:
				nomf = (coul==BLANC ? "cb"+s:"cn"+s);
				break;
			case ROI:
				nomf = (coul==BLANC ? "rb"+s:"rn"+s);
				break;
			case REINE:
				nomf = (coul==BLANC ? "db"+s:"dn"+s);
				break;
		}

		return nomf;
	}
	
	/**
	 * Returns {width, height} of a captured-piece image, measured on the white pawn at half a
	 * cell; it also resets the shared static size to that half-cell size.
	 */
	public static int[] getDimPiecePrise(Context context){
		
		int[] taille=new int[2];
		
		taille[0] = 0;
		taille[1] = 0;
		
		String nomf = getNomPiece(Pion.PION,BLANC);
		
		int ressourceId = context.getResources().getIdentifier(nomf, "drawable", context.getPackageName());
		
		BitmapDrawable tmpBitmap = setImage(context,ressourceId,0.5f);

		int hauteur  = tmpBitmap.getBitmap().getHeight();
		int largeur = tmpBitmap.getBitmap().getWidth();
		
		taille[0] = largeur;
		taille[1] = hauteur;
		
		return taille;
	}
	
	public void setType(int t){
		
		type = t;

	}
		
	public void setTypefromFEN(String t){

		switch(t){
			case "p":
				type=PION;
				break;
			case "r":
				type=TOUR;
				break;
			case "b":
				type=FOU;
				break;
			case "n":
				type=CHEVAL;
				break;
			case "q":
				type=REINE;
				break;
		}

	}
	
	/**
	 * Parses a letter case-insensitively. With variante "GB" it uses English letters (K, Q, R, B,
	 * N, P), otherwise French ones (R roi, D dame, T, F, C, P), so "R" is a rook in GB but a king
	 * otherwise.
	 */
	public static int getTypefromFEN(String t,String variante){
		
		int type=VIDE;
		
		if ("GB".equals(variante)){
			
			switch(t.toUpperCase()){
			
				case "P":
					type=PION;
					break;
				case "R":
					type=TOUR;
					break;
				case "B":
					type=FOU;
					break;
				case "N":
					type=CHEVAL;
					break;
				case "K":
					type=ROI;
					break;
				case "Q":
					type=REINE;
					break;
			}
			
		}
		else{
			switch(t.toUpperCase()){
				case "P":
					type=PION;
					break;
				case "T":
					type=TOUR;
					break;
				case "F":
					type=FOU;
					break;
				case "C":
					type=CHEVAL;
					break;
				case "D":
					type=REINE;
					break;
				case "R":
					type=ROI;
					break;
			}
		}
		return(type);
	}

	/**
	 * Scales the drawable to coef times Plateau's current cell size: a 100×80 cell with coef 0.9
	 * gives a 90×72 bitmap. The resource must be a bitmap drawable, since it is cast.
	 */
	public static BitmapDrawable setImage(Context context,int ressourceId,float coef)
	{
		BitmapDrawable tmpBitmap = (BitmapDrawable) context.getResources().getDrawable(ressourceId);
		Bitmap bitmap_orig = tmpBitmap.getBitmap();
		hauteurFinale = Plateau.hauteurCaseFinale*coef;
		largeurFinale = Plateau.largeurCaseFinale*coef;

		tmpBitmap = new BitmapDrawable (context.getResources(),Bitmap.createScaledBitmap(bitmap_orig, (int)largeurFinale, (int)hauteurFinale, true));
		
		return(tmpBitmap);
	}
	
	public void setChoix(boolean choix){
		this.choix=choix;
	}
	
	private boolean choix =false;
	
	/**
	 * Records the departure cell's pixel position as both start and current point, so the next
	 * afficher draws from there; passing false only stops the motion.
	 */
	public void setMove(boolean animer,int pos_depX,int pos_depY){
		
		if (animer){
			//initialiser les coordonnees de début
			xd=Plateau.mappingPositionPixelX(pos_depX, (int)largeurFinale);
			yd=Plateau.mappingPositionPixelY(pos_depY, (int)hauteurFinale);
			x=xd;
			y=yd;			
			
		}
		move = animer;
	}

	private void setImagePion(float coef) {

		String nomf = getNomPiece(type,couleur);
		
		int ressourceId = mContext.getResources().getIdentifier(nomf, "drawable", mContext.getPackageName());
		
		if (ressourceId!=0){
			img = setImage(mContext,ressourceId,coef);
		}
		
	}

	private void setImageCoche(float coef) {

		int ressourceId = R.drawable.selection;
		imgCoche = setImage(mContext,ressourceId,0.5f);
		
	}
	
	public boolean isMoving(){
		return move;
	}
	
	/**
	 * Draws one frame. It rescales the image, computes the target pixel from posX/posY, advances
	 * or snaps x and y, and overlays the selection mark when choix is set.
	 */
	public void afficher(Canvas canvas) {
		
		// This also resets the shared static size to 90 % of a cell, which the pixel mapping just
		// below relies on.
		setImagePion(0.9f);
		
		if (img == null){
			return;
		}
		
		//Coordonnees d'arrivee
		int x2 = Plateau.mappingPositionPixelX(posX, (int)largeurFinale);
		int y2 = Plateau.mappingPositionPixelY(posY, (int)hauteurFinale);
		int direction = 1;
		int directionY = 1;
		
		//Deplacement du pion
		if (move){
			
			//sens X
			if ((x2-xd)<0){
				direction=-1;
			}
			else if ((x2-xd)>0){
				direction=1;
			}
			else{
				direction=0;
			}
				
			//sens Y
			if ((y2-yd)<0){
				directionY=-1;
			}
			else if ((y2-yd)<=0){
				directionY=0;
			}
			
			
		    x = x+ (speedX*direction);
			y= y+(speedY*directionY);
			
		}
		else{
			x = x2;
			y = y2;
		}

		//Limite les coordonnees de x et y
		
		if (move){
			
			//sens X
			if (((x >= x2) && (direction>=0)) ||
				((x <= x2) && (direction<=0))){
				// Snaps to the target once a step reaches or passes it: going from xd 0 to x2 100,
				// the frames draw at 40, 80, then 120 clamped to 100.
				x=x2;
			}
			
			//sens Y
			if (((y >= y2) && (directionY>=0)) ||
				((y <= y2) && (directionY<=0))){
				y=y2;
			}
			
			//Arret du deplacement si pion arrive
			if ((x==x2)&&(y==y2)){
				// The animation ends only when both axes are on the target.
				move=false;
			}
			
		}
		
		if (y<0){
			y=0;
		}
		
		if (x<0){
			x=0;
		}

		canvas.drawBitmap(img.getBitmap(),x, y, null);

		if (choix){
			setImageCoche(Plateau.scale);
			// setImageCoche has just set the shared size to half a cell, so the offset is 30 % of
			// that: 15 px for a 100 px cell.
			int decalX = (int)(largeurFinale*0.3);
			int decalY = (int)(hauteurFinale*0.3);
			canvas.drawBitmap(imgCoche.getBitmap(),x+decalX, y+decalY, null);
		}
		
    }
	
	
	/**
	 * Draws a captured piece at half a cell at the given pixel position. It frames it in red when
	 * the "switchReperes" preference is "on" and flagCapturePrecedente is true. A piece name with
	 * no drawable draws nothing.
	 */
	public static void afficherPrise(Canvas canvas,float posX,float posY,int type,int couleur,Context context, boolean flagCapturePrecedente){
		
		
		float coef = 0.5f;
		
		String nomf = getNomPiece(type,couleur);
		
		int ressourceId = context.getResources().getIdentifier(nomf, "drawable", context.getPackageName());
		
		if (ressourceId!=0){
			BitmapDrawable tmpBitmap = setImage(context,ressourceId,coef);
			canvas.drawBitmap(tmpBitmap.getBitmap(),posX, posY, null);
			
			//Si les reperes sont actives
			if ("on".equals(conf.getParamPreferences("switchReperes")) && flagCapturePrecedente){
				// dessin du cadre
				Drawable dr = context.getResources().getDrawable(R.drawable.cadre_rouge);
				// The frame uses the half-cell size that setImage stored just above, so it matches
				// the drawn bitmap.
				dr.setBounds((int)posX,(int)posY, (int)posX + (int)largeurFinale,(int)posY + (int)hauteurFinale);
				dr.draw(canvas);
				
			}
		}
		
		
	}

}
