/*
 * Draws a coloured frame over one board cell, picking among five drawables by typeCadre and
 * keeping the yellow default for any unknown value.
 */
package com.zenvitix.chess;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

public class Repere {

	private Context mContext;
	private int x;
	private int y;

	private int posX;
	private int posY;
	/**
	 * Static, so setting the size on any Repere changes it for every Repere; it must be set before
	 * afficher, which sizes and places the frame from it.
	 */
	private static float largeurFinale;
	private static float hauteurFinale;
	private int typeCadre;
	
	public static final int JAUNE = 0; 
	public static final int VERT = 1; 
	public static final int BLEU = 2; 
    public static final int ROUGE = 3; 
    public static final int WHITE = 4; 
       
	public Repere(Context c, int x, int y){
		mContext  = c;
		posX = x;
		posY = y;
		typeCadre = JAUNE;
	}
	
	public void setLargeurFinale(float l){
		largeurFinale = l;
	}

	public void setHauteurFinale(float h){
		hauteurFinale = h;
	}
	
	public void setTypeCadre(int t){
		typeCadre = t;
	}
	
	public void afficher(Canvas canvas) {
		
		// Mapping the cell with the same size as the frame keeps the frame aligned with the cell.
		x = Plateau.mappingPositionPixelX(posX, (int)largeurFinale);
		y = Plateau.mappingPositionPixelY(posY, (int)hauteurFinale);

		int typerepere = R.drawable.cadre;
		
		switch (typeCadre){
			case VERT:
				typerepere = R.drawable.cadre_vert;
				break;
			case BLEU:
				typerepere = R.drawable.cadre_bleu;
				break;
			case JAUNE:
				typerepere = R.drawable.cadre;
				break;
			case ROUGE:
				typerepere = R.drawable.cadre_rouge;
				break;
			case WHITE:
				typerepere = R.drawable.cadre_white;
				break;
		}
		
		Drawable dr = mContext.getResources().getDrawable(typerepere);
		dr.setBounds(x,y, x + (int)largeurFinale,y + (int)hauteurFinale);
		dr.draw(canvas);
		
	}

}
