/*
 * Lists known SeedLink servers, each paired with the base URL of its FDSN web service, or "" when
 * there is none. A static block splits the table into two parallel arrays, and the first row gives
 * the default web service.
 */
package com.garderel.seedlink;

public class SourceList {
    /**
     * Each row is {server host, web service URL or ""}, and row order matters because of row 0.
     */
    public static final String SOURCES[][] = {
        {"rtserve.iris.washington.edu", "http://service.iris.edu"},
        {"ayiti.unice.fr",""},
        {"auspass.edu.au", "http://auspass.edu.au:8080"},
        {"cwbpub.cr.usgs.gov",""},
        {"eida.orfeus-eu.org","http://www.orfeus-eu.org"},
        {"ephesite.ens.fr",""},
        {"erde.geophysik.uni-muenchen.de","http://erde.geophysik.uni-muenchen.de"},
        {"finseis.seismo.helsinki.fi",""},
        {"geofon.gfz-potsdam.de","http://geofon.gfz-potsdam.de"},
        {"helis.redsismicabaru.com",""},
        {"jamaseis.iris.edu","http://service.iris.edu"},
        {"link.geonet.org.nz",""},
        {"obsebre.es",""},
        {"raspberryshakedata.com","https://raspberryshakedata.com"},
        {"rsis1.on.br",""},
        {"rtserve.beg.utexas.edu", "http://rtserve.beg.utexas.edu"},
        {"rtserve.resif.fr","http://ws.resif.fr"},
        {"rtserve.ida.ucsd.edu", ""},
        {"rtserver.ipgp.fr","http://eida.ipgp.fr"},
        {"rtserve.ird.nc",""},
        {"rtserve.ou.edu",""},
        {"rtweb.units.it",""},
        {"seis-pub.ga.gov.au",""},
        {"eida.bgr.de","http://eida.bgr.de"},
        {"seisrequest.iag.usp.br","http://seisrequest.iag.usp.br"},
        {"seedsrv0.ovmp.martinique.univ-ag.fr",""},
        {"vibrato.staneo.fr",""},
        {"worm.uprm.edu",""},
        {"ws.icgc.cat","http://ws.icgc.cat"},
        {"www.sismocal.org",""}
    };
    
    /**
     * Taken from row 0, so reordering the rows changes the fallback that Slinktool uses.
     */
    public static final String DEFAULTFDSNWS = SOURCES[0][1];
    
    public static final int NUM = SOURCES.length;
    
    /**
     * RINGSERVER[i] and FDSNWS[i] come from the same row.
     */
    public static final String[] RINGSERVER = new String[NUM];
    public static final String[] FDSNWS = new String[NUM];
    
    static {
        for(int i=0; i < NUM; i++) {
            RINGSERVER[i] = SOURCES[i][0];
            FDSNWS[i] = SOURCES[i][1];
        }
    }
}
