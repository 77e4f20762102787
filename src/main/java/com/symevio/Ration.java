/*
 * Serializable data for one ad, read by BannerLayout. When at is 100, hs is rendered as the page;
 * otherwise img and al build an image link. act chooses a browser (0) or the download service (1),
 * and es and ec are URL arrays pinged on impression and on click. Fields a constructor does not
 * set stay null or 0.
 */
package com.symevio;

import java.io.Serializable;

public class Ration implements Serializable{
	
	public String adi;
	public int act;
	public int at;
	public String ai;
	public String tit;
	public String st;
	public String txt;
	public String icon;
	public String acti;
	public String img;
	public String hs;
	public String as;
	public String al;
	public String[] es;
	public String[] ec;
	public int inte;
	public String pname;
	public String aname;
	
	public String[] ed;
	public String[] ei;
	
	public Ration(){
		super();
	};
	
	public Ration(String adi, int act, int at, String ai, String tit, String st, String txt, String icon, String acti, String img, 
			String hs, String as, String al, String[] es, String[] ec, int inte){
		super();
		this.adi = adi;
		this.act = act;
		this.at = at;
		this.ai = ai;
		this.tit = tit;
		this.st = st;
		this.txt = txt;
		this.icon = icon;
		this.acti = acti;
		this.img = img;
		this.hs = hs;
		this.as = as;
		this.al = al;
		this.es = es;
		this.ec = ec;
		this.inte = inte;
	}
	
	/**
	 * Fills the fields used for downloads (ed, ei, pname, aname) and leaves adi, tit, st, txt,
	 * icon, as and inte unset.
	 */
	public Ration(int act, int at, String ai, String acti, String img, 
			String hs, String al, String[] es, String[] ec, String[] ed, String[] ei 
			,String pname, String aname){
		super();
		this.act = act;
		this.at = at;
		this.ai = ai;
		this.acti = acti;
		this.img = img;
		this.hs = hs;
		this.al = al;
		this.es = es;
		this.ec = ec;
		this.ed = ed;
		this.ei = ei; 
		this.pname = pname;
		this.aname = aname;
	}
	
	/**
	 * Omits pname, aname, ed and ei; es and ec print through Object.toString rather than their
	 * contents.
	 */
	@Override
	public String toString() {
		return "Ration [adi=" + adi + ", act=" + act 
				+ ", at=" + at + ", ai=" + ai + ", tit=" + tit 
				+ ", st=" + st + ", txt=" + txt + ", icon=" + icon
				+ ", acti=" + acti + ", img=" + img + ", hs=" + hs 
				+ ", as=" + as + ", al=" + al 
				+ ", es=" + es + ", ec=" + ec + ", inte=" + inte
				+ "]";
	}
}
