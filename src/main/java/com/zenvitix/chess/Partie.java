/*
 * Holds the state of one chess game through plain getters and setters: board, players and colours,
 * current player, timers, captured-piece lists, marker squares and move counters. Most values are
 * stored as given, but three accessors do more. getJoueur1 substitutes a default name,
 * getListeCasesReperes parses the stored marker string into two Coord objects, and setNbCoupMat
 * parses a number from text. The two counters can also be raised by one with the inc methods.
 */
package com.zenvitix.chess;

import java.util.Vector;

public class Partie {
    
    private int mode;
    private Case[][] grille;
    private String joueur1;
    private String joueur2;
    private int couleurJoueur1;
    private int couleurJoueur2;
    private int joueurCourant;
    private int couleurHaut;
    private String timerNoir;
    private String timerBlanc;
    private String listePrisesNoirs;
    private String listePrisesBlancs;
    private String listeCasesReperes;
    private int nbCoupsMat;
    /**
     * Both counters start at zero and grow through the inc methods or are replaced by their
     * setters.
     */
    private int nbCoupsJoueur = 0;
    private int nivIA;
    private int nbTentativesKO = 0; // nb tentatives KO
    
    public int getMode() {
        return mode;
    }

    /**
     * A missing first player name is replaced by "joueur1" and kept, so later calls return the
     * same value.
     */
    public String getJoueur1() {
        // Evite une NullPointerException
        if (joueur1 == null) joueur1 = "joueur1";
        return joueur1;
    }
    
    public String getJoueur2() {
        return joueur2;
    }
    public int getCouleurJoueur1() {
        return couleurJoueur1;
    }
    public int getCouleurJoueur2() {
        return couleurJoueur2;
    }
    public int getJoueurCourant() {
        return joueurCourant;
    }

    public int getCouleurHaut() {
        return couleurHaut;
    }

    public String getTimerNoir() {
        return timerNoir;
    }

    public String getTimerBlanc() {
        return timerBlanc;
    }

    public Case[][] getGrille() {
        return grille;
    }

    public String getListePrisesBlancs() {
        return listePrisesBlancs;
    }

    public String getListePrisesNoirs() {
        return listePrisesNoirs;
    }
    
    /**
     * Expects a string of the form "x1:y1/x2:y2"; "3:4/5:6" gives Coord (3,4) then (5,6). An empty
     * string gives an empty Vector. Only the first two segments are read, and a string without "/"
     * throws ArrayIndexOutOfBoundsException. The field must have been set, since null is not
     * treated as empty.
     */
    public Vector getListeCasesReperes() {
        Vector reperes = new Vector();
        if (!"".equals(listeCasesReperes)) {
            Coord caseReperes1 = new Coord();
            String reperes1 = listeCasesReperes.split("/")[0];
            caseReperes1.setX(Integer.parseInt(reperes1.split(":")[0]));
            caseReperes1.setY(Integer.parseInt(reperes1.split(":")[1]));
            Coord caseReperes2 = new Coord();
            String reperes2 = listeCasesReperes.split("/")[1];
            caseReperes2.setX(Integer.parseInt(reperes2.split(":")[0]));
            caseReperes2.setY(Integer.parseInt(reperes2.split(":")[1]));
            reperes.add(caseReperes1);
            reperes.add(caseReperes2);
        }
        return reperes;
    }

    /**
     * Inner, non-static class, so each Coord belongs to a Partie instance, as when
     * getListeCasesReperes creates them.
     */
    public class Coord {
        
        private int x;
        private int y;

        public int getX() {
            return x;
        }

        public int getY() {
            return y;
        }

        public void setX(int x) {
            this.x = x;
        }

        public void setY(int y) {
            this.y = y;
        }
    }

    public int getNbCoupsJoueur() {
        return nbCoupsJoueur;
    }

    public int getNbCoupsMat() {
        return nbCoupsMat;
    }

    public int getNivIA() {
        return nivIA;
    }

    public int getNbTentativesKO() {
        return nbTentativesKO;
    }
    public void setGrille(Case[][] grille) {
        this.grille = grille;
    }

    public void setMode(int mode) {
        this.mode=mode;
    }

    public void setJoueur1(String joueur1) {
        this.joueur1 = joueur1;
    }

    public void setJoueur2(String joueur2) {
        this.joueur2 = joueur2;
    }    

    public void setCouleurJoueur1(int couleur) {
        couleurJoueur1=couleur;
    }

    public void setCouleurJoueur2(int couleur) {
        couleurJoueur2=couleur;
    }

    public void setJoueurCourant(int joueur) {
        joueurCourant=joueur;
    }


    public void setCouleurHaut(int couleur) {
        couleurHaut=couleur;
    }

    public void setTimerNoir(String timer) {
        timerNoir = timer;
    }

    public void setTimerBlanc(String timer) {
        timerBlanc = timer;
    }

    public void setListePrisesBlancs(String prises) {
        listePrisesBlancs = prises;
    }

    public void setListePrisesNoirs(String prises) {
        listePrisesNoirs = prises;
    }

    public void setListeCasesReperes(String cases) {
        listeCasesReperes = cases;
    }
    
    public void setNbCoupJoueur(int nbCoups) {
        nbCoupsJoueur = nbCoups;
    }

    /**
     * The count arrives as text. A value that is not an integer makes parseInt throw
     * NumberFormatException and leaves the previous count in place.
     */
    public void setNbCoupMat(String nbCoups) {
        nbCoupsMat = Integer.parseInt(nbCoups);
    }

    public void setNivIA(int nivIA) {
        this.nivIA = nivIA;
    }

    public void setNbTentativesKO(int nbTentativesKO) {
        this.nbTentativesKO = nbTentativesKO;
    }
/**
 * Adds one to the player's move count; setNbCoupJoueur can replace it.
 */
public void incNbCoupJoueur() {
        nbCoupsJoueur = nbCoupsJoueur+1;
    }
/**
 * Adds one failed attempt; setNbTentativesKO can reset or replace the count.
 */
public void incNbTentativesKO() {
        nbTentativesKO = nbTentativesKO+1;
    }
}
