package com.garderel.seismology;

import com.garderel.geo.GeoPosition;

import java.util.Comparator;

	public class Place extends GeoPosition {
		String fName = "";
		String fRegion = "";
		String fCountry = "";
		int fSize = 0;
		
		/** No-args constructor. */
		public Place() {




		}
		

		/** Typical constructor, for use by specific Place subclasses. */
		public Place(String name, String region, String country, int size, double latitude, double longitude) {
			// Strings passed to the constructor go through cleanup. Setters store theirs as given.
			setGeo(latitude, longitude);
			fName = cleanup(name);
			fRegion = cleanup(region);
			fCountry = cleanup(country);
			fSize = size;
		}

		/** Get the name of this place. */
		public String getName() {
			// Normalises the stored field in place: null becomes "" and the value is trimmed.
			if (fName == null)
				fName = "";

			if (fName.startsWith(" ")) {
				System.out.println("SPACE!:" + fName);
			}

			fName = fName.trim();

			return fName;
		}

		/** Get the region of this place. */
		public String getRegion() {
			if (fRegion == null)
				fRegion = "";

			fRegion = fRegion.trim();

			return fRegion;
		}
		
		
		/**
		 * Abbreviates Australian state and territory names. It needs an exact, case-sensitive
		 * match after trimming; any other region is returned unchanged.
		 */
		public String getShortenedRegion() {
			String region = getRegion();
			final String r = "Victoria";
			if (region.equals(r)) {
				return "VIC";
			}
			final String r1 = "New South Wales";
			if (region.equals(r1)) {
				return "NSW";
			}
			final String r2 = "Queensland";
			if (region.equals(r2)) {
				return "QLD";
			}
			final String r3 = "South Australia";
			if (region.equals(r3)) {
				return "SA";
			}
			final String r4 = "Western Australia";
			if (region.equals(r4)) {
				return "WA";
			}
			final String r5 = "Northern Territory";
			if (region.equals(r5)) {
				return "NT";
			}
			final String r6 = "Australian Capital Territory";
			if (region.equals(r6)) {
				return "ACT";
			}
			final String r7 = "Tasmania";
			if (region.equals(r7)) {
				return "TAS";
			}
			return region;

		}

		/** Get the country of this place. */
		public String getCountry() {
			if (fCountry == null)
				fCountry = "";

			fCountry = fCountry.trim();

			return fCountry;
		}

		/** Fetch the size of extent of this place, as represented by a nonnegative integer. */
		public int getSize() {
			return fSize;

		}

		/** Set the name of this place. */
		public void setName(String s) {
			if (s == null)
				s = "";

			fName = s;
		}

		/** Set the region of this place. */
		public void setRegion(String s) {
			if (s == null)
				s = "";

			fRegion = s;
		}

		/** Set the country of this place. */
		public void setCountry(String s) {
			if (s == null)
				s = "";

			fCountry = s;
		}

		/** Get a string representation of this place: name, region and country. */
		public String toString() {
			// A null region or country is omitted. An empty one still adds ", ".
			String region = "";
			if (fRegion != null)
				region = ", " + fRegion.trim();

			String country = "";
			if (fCountry != null)
				country = ", " + fCountry.trim();

			return (fName == null ? "" : fName.trim()) + region + country;
		}

      /**
       * Replacement characters for code points 0xC0 to 0x121, one per code point, in the row order
       * shown.
       */
      final static int EXTENDED_ASCII_BASE = 0xC0;
      final static String ASCII_REPLACE =
         //  0123456789ABCDEF
         "AAAAAAACEEEEIIII" + //C
         "DNOOOOOxOUUUUYPB" + //D
         "aaaaaaaceeeeiiii" + //E
         "onooooo-ouuuuypy" + //F
         "AaAaCcCcCcCcDdDd" + //10
         "EeEeEeEeEeHhHhIi" + //11
         "Ii"; //12
         static final int N_EXTENDED_ASCII = ASCII_REPLACE.length();
      public static String cleanup(String s) {
         if (s==null)
            return null;

         // Straight apostrophes become backticks before the table pass.
         s=s.replace('\'','`');

         StringBuilder ss=new StringBuilder();
         for (char c:s.toCharArray()) {
            int i=c;
            // Characters at or above 0xC0 that are outside the table become spaces. Characters
            // below 0xC0 pass through unchanged.
            if (i>=EXTENDED_ASCII_BASE) {
               if (i < (EXTENDED_ASCII_BASE + N_EXTENDED_ASCII))
                  c = ASCII_REPLACE.charAt(i - EXTENDED_ASCII_BASE);
               else
                  c=' ';
            }
            ss.append(c);
         }
         s=ss.toString();
         return s;
      }

		/** Comparator class used to order Place objects as desired for display
		  within drop-down lists. */
		static public class PlacesComp implements Comparator {
			private final static int ITEM1_GREATER_THAN_ITEM2 = 1;
			private final static int ITEM1_EQUAL_TO_ITEM2 = 0;
			private final static int ITEM1_LESS_THAN_ITEM2 = -1;

			/** Place objects are ordered by country, then by name. */
			public int compare(Object p1, Object p2) {
				Place place1 = (Place) p1;
				Place place2 = (Place) p2;

				if (place1.fCountry.compareTo(place2.fCountry) < 0)
					return ITEM1_LESS_THAN_ITEM2;

				else if (place1.fCountry.compareTo(place2.fCountry) > 0)
					return ITEM1_GREATER_THAN_ITEM2;

				else if (place1.fName != null && place2.fName != null) {
					if (place1.fName.compareTo(place2.fName) < 0)
						return ITEM1_LESS_THAN_ITEM2;

					else if (place1.fName.compareTo(place2.fName) > 0)
						return ITEM1_GREATER_THAN_ITEM2;

					else
						return ITEM1_EQUAL_TO_ITEM2;
				} else
					return ITEM1_EQUAL_TO_ITEM2;
			}
		}
	}
