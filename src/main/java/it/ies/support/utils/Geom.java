package it.ies.support.utils;

import java.util.Calendar;
import java.util.List;

/**
 * Planar helpers work on points as Double[]{x, y}. The ellipsoid conversions work on Double[]{lat,
 * lon, elevation} in degrees and meters.
 */
public class Geom {

    private static final String TAG = "IES_GEOM";
    static Double EARTH_A = 6378137.0;
    static Double EARTH_B = 6356752.3140;

    /**
     * First eccentricity squared, 1 - b²/a², about 0.0066944 for these axes. EARTH_Ecc is its
     * square root.
     */
    static Double EARTH_Esq = 1 - (EARTH_B*EARTH_B)/(EARTH_A*EARTH_A);
    static Double EARTH_Ecc = Math.sqrt(EARTH_Esq);

    /**
     * Tolerance in the same units as the point coordinates.
     */
    float g_tolleranza= (float) 0.1;
    float g_toll_sqrd = g_tolleranza*g_tolleranza;


    public static Double distanceSquared(Double[] p1, Double[] p2)  {
        // Funzione che ritorna la distanza quadra stra due punti.
        return (p2[0] - p1[0])*((p2[0] - p1[0])) + (p2[1] - p1[1])*((p2[1] - p1[1]));
    }

    public static Double distanza2d( Double[] p1, Double[] p2)  {
        // Funzione che ritorna la distanza stra due punti.
        return Math.sqrt(distanceSquared(p1, p2));
    }


    public boolean isPointOnSegment( Double[] p1,  Double[] p2,  Double[] _p)  {
        // Funziona che ritorna true se il punto _p è sul segmento (p1, p2)
        Double d1 = distanza2d(p1, _p);  Double d2 = distanza2d(p2, _p); Double t_node  = distanza2d(p1, p2);
        // By the triangle inequality, d1+d2 is never below t_node apart from rounding, so the
        // upper bound decides. _p counts as on the segment when the detour through it adds at most
        // g_tolleranza. With p1=(0,0) and p2=(10,0), _p=(5,0.5) gives about 10.05 (true) and
        // _p=(5,1) gives about 10.20 (false).
        return  (d1+d2)>=(t_node-g_tolleranza) &  (d1+d2)<=(t_node+g_tolleranza);
    }
    /**
     * With check false the result is clamped to the nearer endpoint. With check true, null means
     * the foot of the perpendicular is not strictly inside the segment. At an endpoint the
     * returned point is the caller's own array.
     */
    public static ProjPoint project_Point_to_Segment(Double[] start, Double[] end, Double[] point, boolean check )  {
        // ATTENZIONE, se check = true controlla se la proiezione è dentro al segmento.

        Double m;	//Slope
        Double b;	//Y Intercept
        Double A;	//Perpendicular Slope
        Double B;	//Perpendicular Y intercept
        Double x, y;
        ProjPoint ppnt = new ProjPoint(); Double res;

        double dx = end[0] - start[0];     double dy = end[1] - start[1];
        double px = point[0] - start[0];   double py = point[1] - start[1];
        double dot = px*dx + py*dy;        // prodotto scalare (point-start)·(end-start)

        // STEP 1 - la proiezione cade prima del piede di partenza del segmento ?
        if (dot <= 0) {
            // A dot of exactly 0 also lands here, so a foot exactly on start, or a zero-length
            // segment, returns null under check.
            if (check)    return null;             // Aborto la proiezione
            else          {ppnt.point=start; ppnt.distance=distanza2d(point,start); return ppnt;}
        }

        // la proiezione cade oltre la testa del segmento ?
        if ((dx*dx + dy*dy) <= dot) {
            if (check)    return null;             // Aborto la proiezione
            else          {ppnt.point=end; ppnt.distance=distanza2d(point,end); return ppnt;}
        }

        //STEP 2 - Segmento obliquo
        if (dy != 0 && dx != 0) {
            // The slope form needs dx and dy both nonzero, since A = -1/m divides by m. Example:
            // start (0,0), end (4,4), point (4,0) gives m=1, b=0, A=-1, B=4, foot (2,2) and
            // distance 4/√2 ≈ 2.83.
            m=dy/dx;	// Equazione del segmento LT  Y=mX+b
            b=-m*start[0]+start[1];
            res = Math.abs(point[0]*m - point[1] + b)/Math.sqrt(m*m + 1); // distanza punto-retta

            // La proiezione la faccio sulla linea perpendicolare al segmento LT e passante per il punto
            A= (-1/m);
            B=point[1]- (A*point[0]) ;
            x = (B-b)/(m-A);	// Coordinate del punto di proiezione sul segmento LT
            y = m*x + b;
            ppnt.point = new Double[]{x,y};
            ppnt.distance= res;
            return ppnt;
        }

        // STEP 3 - Segmento orizzontale o verticale
        if (dy == 0) {
            // dy == 0 here means a horizontal segment, because the zero-length case already
            // returned at the first check. Otherwise dx == 0 and the segment is vertical.
            res = Math.abs(point[1]-start[1]);
            ppnt.point = new Double[]{point[0], start[1]};
        } else {
            res = Math.abs(point[0]-start[0]);
            ppnt.point = new Double[]{start[0], point[1]};
        }
        ppnt.distance = res;
        return ppnt;
    }


    public static ProjPoint projectPointOnPolyline( Double[] point, List<Double[]> polyLinePointList ) {
        // Ricerca della sotto-linea a distanza minima nei confronti di point.
        // Nota: Se la sotto-linea più vicina è sullo stesso piano di point, significa che point sta sopra la polyline.

        // 1- Scelgo come sotto-linea provvisoria quella centrata sul primo punto di polyline (...quindi con il secondo)
        // 2- Proietto "point" sulla sotto-linea provvisionale (p1,p2)...: i casi possibilia sono 2:
        //    2.1- la proiezione di point sulla linea provvisoria giace dentro il segmento (p1,p2): la proiezione è quello che ci interessa.
        //    2.2- la proiezione di point sulla linea provvisoria giace fuori del segmento (p1,p2): significa che il punto più vicino a point è a circa p1 o p2.
        // 3- Passo alla sotto-linea successiva, scegliendo la migliore tra la proiezione di point sulla sotto-linea, oppure tra il punto p2 ( fine provvisoria )

        ProjPoint pPpoint ; ProjPoint ppnt = new ProjPoint();  int best_seg=0;  Double t_dist_new;
        // Polyline vuota: nessuna proiezione possibile
        if (polyLinePointList.size()==0) return null;
        // The first vertex is the starting candidate, so a single-point list returns it with
        // segment 0. When a projection misses, only vertex i+1 needs testing, as vertex i was
        // tested on the previous pass.
        Double [] tPnt= polyLinePointList.get(0);  Double t_dist_min= distanza2d(polyLinePointList.get(0),point);
        for (int i=0;i<polyLinePointList.size()-1;i++){
            pPpoint= project_Point_to_Segment( polyLinePointList.get(i),polyLinePointList.get(i+1), point, true);
            if (pPpoint==null){
                // 1.1 - la proiezione di point sulla linea provvisoria (p1,p2), giace fuori dal segmento
                t_dist_new=distanza2d(polyLinePointList.get(i+1),point);
                // Strict comparisons keep the earliest candidate on ties. When the best is a
                // vertex, best_seg is the segment that ends at it.
                if (t_dist_new<t_dist_min) {
                    t_dist_min =t_dist_new;
                    tPnt = polyLinePointList.get(i+1);
                    best_seg=i;
                }
            } else {
                // 1.2 - la proiezione di point sulla linea provvisoria (p1,p2), giace dentro il segmento
                if (pPpoint.distance<t_dist_min) {
                    tPnt = pPpoint.point;
                    t_dist_min =pPpoint.distance;
                    best_seg=i;
                }
            }
        }
        // The distance is planar, in coordinate units.
        ppnt.point=tPnt; ppnt.distance=t_dist_min; ppnt.numeroSegmento=best_seg;
        return ppnt;
    }

    public static Double[] frameConversion(Double[] pntOrig) {

      //Applicazione delle formule di trasformazione ad un punto rilevato nel frame orientato
       //Preso un punto sulla terra e un tempo di riferimento fisso

        Calendar.getInstance();

        // With this fixed value, tx ≈ 0.0020917, ty ≈ 0.0025917, tz ≈ -0.0525417 and s ≈
        // 3.6508e-9.
        Double tempoRif =  13.916666666666666;

        //Trasformiamo il punto da latlong --> geocentrico
        Double pntCartesiano[]= LatLongToGeocentric(pntOrig);
        Double x0 = pntCartesiano[0]; Double y0= pntCartesiano[1]; Double z0 = pntCartesiano[2];

        Double sdr = 4.84813681e-09;

        // With tu and ru zero, every rotation term of the first step vanishes, leaving translation
        // plus scale.
        Double tu = 0.0, ru=0.0;

        Double tx = (0.7*Math.pow(10,-3)+ 0.1*Math.pow(10,-3)*tempoRif);
        Double ty = (1.2*Math.pow(10,-3)+ 0.1*Math.pow(10,-3)*tempoRif);
        Double tz = ((-26.1)*Math.pow(10,-3)-(1.9*Math.pow(10,-3)*tempoRif));
        Double s = (2.12*Math.pow(10,-9)+ (0.11*Math.pow(10,-9))*tempoRif);

        Double x01 = x0+tx+x0*s+(y0*(-ru) + z0*ru)*sdr;
        Double y01 = y0+ty+y0*s+( (x0*ru) -z0*tu)*sdr;
        Double z01 = z0+tz+z0*s+((-ru*x0)+y0*tu)*sdr;

        Double tx2 = 34.916666666666664;
        Double ty2 = 2.8282499999999997;
        Double tz2 = 17.109166666666667;

        Double yOmega = -27.654;

        // The (0.0)*tx2 and x01*0.0 terms drop out. The second step is a fixed shift of (0.054,
        // 0.051, -0.048) plus a rotation scaled by sdr.
        Double rx = (54.0*Math.pow(10,-3)+ (0.0)*tx2);

        Double ry = (51.0*Math.pow(10,-3)+ (0.0)*tx2);

        Double rz = (-48.0*Math.pow(10,-3)+ (0.0)*tx2);

        Double x02 = x01+rx+x01*0.0+((-yOmega)*y01 + tz2*z01)*sdr;
        Double y02 = y01+ry+y01*0.0+(yOmega*x01 - ty2*z01)*sdr;
        Double z02 = z01+rz+z01*0.0+((-tz2)*x01 + ty2*y01)*sdr;

        //Trasformiamo il punto nuovamente in lat long


        pntCartesiano[0] = x02; pntCartesiano[1] = y02; pntCartesiano[2] = z02;
        // Longitude comes back in the range 0 to 360, so a western input of -3 returns as 357.
        Double[] geocent = GeocentricToLatLong(pntCartesiano);


        return  geocent;
    }
    public static  Double[] LatLongToGeocentric( Double[] _pnin){
        //Convert from a latitude in decimal degrees (-90 to +90), a longitude in decimal
        //degrees (-180 to +180), and an elevation above the Earth geoid in meters, to
        //a geocentric set of X, Y, and Z coordinates measured in meters.
        Double _pXout, _pYout, _pZout, Lat, Lon, Elev, n, esq;

        Lat = _pnin[0]; Lon = _pnin[1]; Elev = _pnin[2];
        double cosLat = Math.cos(Lat*DEGREE_TO_RAD);
        double sinLat = Math.sin(Lat*DEGREE_TO_RAD);
        double cosLon = Math.cos(Lon*DEGREE_TO_RAD);
        double sinLon = Math.sin(DEGREE_TO_RAD*Lon);

        // N is the prime-vertical radius. At latitude 0 it equals EARTH_A, so (0, 0, 0) maps to
        // (6378137, 0, 0).
        n = radcur(Lat)[1];    // raggio di curvatura trasversale
        // esq equals EARTH_Esq.
        esq = EARTH_Ecc*EARTH_Ecc;

        _pXout = (n + Elev)*cosLat*cosLon;
        _pYout = (n + Elev)*cosLat*sinLon;
        _pZout = ((1.0 - esq)*n + Elev)*sinLat;


        Double[] res = {_pXout,_pYout, _pZout};
        return  res;
    }

    public static Double[] GeocentricToLatLong( Double[] _pin) {
        // Gestisce anche il semi-spazio ovest

        Double _pXin, _pYin, _pZin, rlat, rlon, r, nlat, nelev, rxy, rn, plat;
        int i;     	// numero di iterazioni: 5

        Double res[]=new Double[3];

        _pXin = _pin[0]; _pYin = _pin[1]; _pZin=_pin[2];

        r = Math.sqrt(_pXin*_pXin+_pYin*_pYin+_pZin*_pZin);
        // Geocentric latitude, used only as the first guess. At the origin r is 0 and this is NaN,
        // but the polar branch returns before it is used.
        rlat = Math.asin(_pZin/r)/ DEGREE_TO_RAD; 					// lat in gradi
        if ((Math.abs(_pXin)+Math.abs(_pYin))<1e-10)  rlon = 0.0;   // se x=y=0
        else rlon = Math.atan2(_pYin,_pXin)/ DEGREE_TO_RAD;
        if (rlon<0) rlon=rlon+360;  // Correzione per il semi-piano WEST
        rxy = Math.sqrt(_pXin*_pXin + _pYin*_pYin);

        // Near the axis, longitude is set to 0 and latitude to ±90. Elevation is measured from the
        // polar radius, so (0, 0, EARTH_B) gives an elevation of about 0.
        if (rxy<1e-10) {  // Caso polare (x=y=0)
            if (_pZin<0)  plat = -90.0;
            else plat = 90.0;
            nelev = r - rearth(plat);
            res[0] = plat;
            res[1] = rlon;
            res[2] = nelev;

            return res;
        }

        nelev = r - rearth(rlat);
        nlat = gc2gd(rlat, nelev);
        rn = radcur(nlat)[1];
        i = 0;      // Calcolo iterativo di latitudine e quota

        // Iterates the geodetic latitude for at most 5 passes. It stops early once successive
        // values differ by less than 1e-12 degrees.
        while (i < 5) { // numero massimo di iterazioni
            rlat = Math.atan((_pZin+rn*EARTH_Esq*Math.sin(nlat* DEGREE_TO_RAD))/rxy)/ DEGREE_TO_RAD;
            rn = radcur(rlat)[1];
            nelev = rxy / Math.cos(rlat* DEGREE_TO_RAD) - rn;
            if (Math.abs(rlat - nlat) < 1e-12) { nlat = rlat; break; } // termina il ciclo anticipatamente
            nlat=rlat;i=i+1;  // si ripete il ciclo
        }

        res[0] = nlat;
        res[1] = rlon;
        res[2] = nelev;
        return res;
    }

    /**
     * Returns {geocentric radius, prime-vertical radius N, null}; index 2 is never set. At
     * latitude 0 both radii equal EARTH_A.
     */
    public static Double[] radcur(Double  _plat) {
        Double _re, _rn, _hclat, _stlat;
        Double res[]=new Double[3];

        _re = EARTH_A;
        _hclat = Math.cos(_plat*DEGREE_TO_RAD);
        _stlat = Math.sin(DEGREE_TO_RAD*_plat);
        _rn = _re/Math.sqrt(1-EARTH_Esq*_stlat*_stlat);

        res[0] = Math.sqrt((_hclat*_rn)*(_hclat*_rn)+((1-EARTH_Esq)*_rn*_stlat)*((1-EARTH_Esq)*_rn*_stlat));		// raggio geocentrico alla data lat
        res[1] = _rn;			// raggio di curvatura trasversale

        return res;
    }

    public static Double rearth(Double r) {
        return radcur(r)[0];
    }


    public static Double gc2gd(Double flatgc, Double help) {


        Double scrh, hlp, akthelp, hilf1;

         //Konvertierung von geozentrischer in geodaetische Breite
        scrh=EARTH_Ecc*EARTH_Ecc;
        // Two fixed correction passes, not iterated to convergence, with the second using N at the
        // first estimate. help is the elevation in meters.
        hlp=1.0-scrh*radcur(flatgc)[1]/(radcur(flatgc)[1]+help);

        akthelp=Math.tan(flatgc*DEGREE_TO_RAD)/hlp;

        akthelp=radcur(RAD_TO_DEGREE*Math.atan(akthelp))[1];
        hlp=1.0-scrh*akthelp/(akthelp+help);

        hilf1=Math.tan(flatgc*DEGREE_TO_RAD)/hlp;

        Double res=RAD_TO_DEGREE*Math.atan(hilf1);

        return res;
    }

    //Inizio RAD DEGREE
    private static double DEGREE_TO_RAD=Math.PI/180.0;
    private static double RAD_TO_DEGREE=180.0/Math.PI;

    /**
     * numeroSegmento is the index i of segment (i, i+1). Only projectPointOnPolyline sets it.
     */
    public static class ProjPoint{
        Double[] point = new Double[2];
        Double distance;
        int numeroSegmento;
        public Double getDistanza() {
            return distance ;
        }
        public Double[] getPointProj() {
            return point ;
        }
    }

}
