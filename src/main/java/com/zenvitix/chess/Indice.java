/*
 * Draws a signed counter as text at a board square: green when positive, red when negative, black
 * at zero. Callers set, increment or decrement the counter. The size fields are static, so every
 * Indice draws with the last width and height given to any of them.
 */
package com.zenvitix.chess;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

public class Indice {
	
	private final Context mContext;
	private int x,y, posX, posY, typeCadre, valeur=0;
	private static float largeurFinale;
	private static float hauteurFinale;
	
	public Indice(Context context, int posX, int posY) {
		this.mContext = context;
		
		this.posX = posX;
		this.posY = posY;
	}
	
	public void setLargeurFinale(float largeur) {
		this.largeurFinale = largeur;
	}

	public void setHauteurFinale(float hauteur) {
		this.hauteurFinale = hauteur;
	}
	
	public void setValeur(int valeur) {
		this.valeur = valeur;
	}
	
	public void addValeur() {
		this.valeur++;
	}
	
	public void soustractValeur() {
		this.valeur--;
	}

	public void afficher(Canvas canvas) {

		// Pixel positions are recomputed from the grid position on every draw, so a size change
		// takes effect on the next afficher call.
		x = Plateau.mappingPositionPixelX(posX, (int)largeurFinale);
	    y = Plateau.mappingPositionPixelY(posY, (int)hauteurFinale);
	    
	    String valeurStr = this.valeur + "";
	    
	    // Offsets and text size come from dimension resources, already converted to pixels.
	    int deltaX = mContext.getResources().getDimensionPixelSize(R.dimen.deltaX);
	    int deltaY = mContext.getResources().getDimensionPixelSize(R.dimen.deltaY);
	    int indiceSize = mContext.getResources().getDimensionPixelSize(R.dimen.indiceSize);
	    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        if(this.valeur > 0) {
        	paint.setColor(Color.GREEN);	
        } else if(this.valeur < 0) {
        	paint.setColor(Color.RED);
        } else {
        	paint.setColor(Color.BLACK);
        }
	    paint.setTextSize(indiceSize);
	    paint.setShadowLayer(1f, 0f, 1f, Color.DKGRAY);
	    Rect bounds = new Rect();
	    paint.getTextBounds(valeurStr, 0, valeurStr.length(), bounds);
	    canvas.drawText(valeurStr, (float)x + deltaX, (float)y + deltaY, paint);
	}
}
