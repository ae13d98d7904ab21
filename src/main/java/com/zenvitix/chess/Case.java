/*
 * Models one board square: its grid column and row, an optional Pion, and optional Repere and
 * Indice overlays drawn on a Canvas. setPion and removePion keep vide, couleur and type in step
 * with the piece held, and each afficher method draws only what is present. The frame sizes are
 * static, so a setRepere call on any square sets the size that later setIndice calls pass to their
 * Indice.
 */
package com.zenvitix.chess;

import android.content.Context;
import android.graphics.Canvas;

public class Case implements Cloneable {
	
	private int x, y, type, couleur;
	private Pion pion, pionBackup;
	private boolean vide = true, choix;
	private Context context;
	private Repere cadreRepere;
	private static float largeurFinale;
	private static float hauteurFinale;
	private Indice indice;
	
	public Case(int x, int y, Context context){
		this.x = x;
		this.y = y;
		this.context = context;
	}
	
	public Pion getPion(){
		return this.pion;
	}
	
	/**
	 * Returns 0 for an empty square, even if couleur still holds an older value.
	 */
	public int getCouleur() {
		if (estVide()) {
			this.couleur = 0;
		}
		return couleur;
	}
	
	public int getType() {
		return this.type;
	}
	
	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}
	
	public String getPosition() {
		return "col=" + x + " ; lig=" + y;
	}
	
	public Repere getRepere() {
		return cadreRepere;
	}
	
	public Indice getIndice() {
		return indice;
	}
	
	public void setType(int type) {
		this.type = type;
	}
	
	/**
	 * The replaced piece is kept as pionBackup with its choix cleared, so afficherPion can still
	 * draw it while the new piece is moving.
	 */
	public void setPion(int couleur, int type){
		if(pion != null) {
			this.pionBackup = pion;
			pionBackup.setChoix(false);
		}
		
		this.pion = new Pion(context, x, y, couleur, type);
		this.vide = false;
		this.couleur = couleur;
		this.type = type;
	}

	public void setRepere(float largeur, float hauteur) {
		this.cadreRepere = new Repere(context, this.x, this.y);
		// These fields are static, so the last size set here applies to every square's later
		// setIndice call.
		this.largeurFinale = largeur;
		this.hauteurFinale = hauteur;
		this.cadreRepere.setHauteurFinale(this.hauteurFinale);
		this.cadreRepere.setLargeurFinale(this.largeurFinale);
	}
	
	public void setIndice() {
		this.indice = new Indice(this.context, this.x, this.y);
		this.indice.setHauteurFinale(this.hauteurFinale);
		this.indice.setLargeurFinale(this.largeurFinale);
		this.indice.setValeur(0);
	}
	
	public void setChoix(boolean choix) {
		this.choix = choix;
		if(!estVide()) {
			pion.setChoix(choix);
		}
	}

	public void setXY(int x, int y){
		this.x = x;
		this.y = y;
	}
	
	/**
	 * Precondition: the square holds a piece.
	 */
	public void setMove (boolean animer, int posDepartX, int posDepartY) {
		pion.setMove(animer, posDepartX, posDepartY);
	}
	
	@Override
	protected Object clone() throws CloneNotSupportedException {
		// Object.clone gives a shallow copy, so the clone shares the same Pion, Repere and Indice
		// objects.
		return super.clone();
	}
	
	public boolean isRepere () {
		return (this.cadreRepere != null);
	}
	
	public void removeRepere () {
		this.cadreRepere = null;
	}
	
	public void removePion() {
		this.pion = null;
		this.pionBackup = null;
		this.vide = true;
		this.couleur = 0;
		this.type = Pion.VIDE;
	}
	public boolean isMoving() {
		return vide?false:pion.isMoving();
	}
	
	public boolean estVide() {
		return this.vide;
	}

	public void afficherPion(Canvas canvas) {
		// The backup is drawn first, so it appears under the moving piece.
		if(pionBackup != null && pion != null && pion.isMoving()) {
			pionBackup.afficher(canvas);
		}
		if(!estVide()) {
			if(pion != null) {
				pion.afficher(canvas);
			}
		}
	}
	
	public void afficherRepere (Canvas canvas) {
		if(this.cadreRepere != null) {
			this.cadreRepere.afficher(canvas);
		}
	}
	
	public void afficherIndice(Canvas canvas) {
		if(this.indice != null) {
			this.indice.afficher(canvas);
		}
	}
}
