/*
 * Holds one signal's start, end, technology type, centre frequency and bandwidth as a cloneable
 * value that sorts by start and counts as equal to another with the same centre frequency and
 * type. Static helpers map an LTE bandwidth to its FDD or TDD type.
 */
package sg.com.pellevio.BandScan;

public class TechDef implements Cloneable,Comparable<TechDef>

{
	
	public enum TechTypes {
		LTE1_4,LTE3,LTE5,LTE10,LTE15,LTE20,LTE1_4TDD,LTE3TDD,LTE5TDD,LTE10TDD,LTE15TDD,LTE20TDD,GSM,UMTS,CDMA,EVDO,NOTECH,UNKNOWN
	}
	
	protected double Start;
	protected double End;
	protected TechTypes TechType;
	protected double CenterFrequency;
	protected double BandWidth;
	
	
	// Output the object as a string
	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder(100);
		sb.append(Start);
		sb.append(",").append(End);
		sb.append(",").append(TechType);
		sb.append(",").append(CenterFrequency);
		sb.append(",").append(BandWidth);
		return sb.toString();
	}

	// Clone is formed
	@Override
	protected Object clone() throws CloneNotSupportedException {
		// All fields are primitives or an enum, so the shallow copy from Object.clone shares no
		// mutable state.
		return super.clone();
	}

	// Equal when centre frequency and technology type match
	@Override
	public boolean equals(Object obj) {
		if(this.CenterFrequency == ((TechDef)obj).CenterFrequency && this.TechType == ((TechDef)obj).TechType )
			return true;
		 else
			return false;

	}
	
	@Override
	public int compareTo(TechDef o) {
	// Ordered by start: 700.2 comes before 700.9.
	return Double.compare(Start, o.Start);
	}

	protected static TechTypes LteEnum(double value)
	{
		// Matches on the decimal text of the double, so 3 becomes "3.0" and maps to LTE3, while a
		// computed 2.9999 or an unlisted 7.0 falls through to UNKNOWN.
		switch(String.valueOf(value))
		{
			case "1.4":
				return TechTypes.LTE1_4;
			case "3.0":
				return TechTypes.LTE3;
			case "5.0":
				return TechTypes.LTE5;				
			case "10.0":
				return TechTypes.LTE10;
			case "20.0":
				return TechTypes.LTE20;
			case "15.0":
				return TechTypes.LTE15;
		}	
		return TechTypes.UNKNOWN;
	}
	
	
	/**
	 * The flag is not read, so every call gives a TDD type or UNKNOWN, using the same text
	 * matching as the one-argument form.
	 */
	protected static TechTypes LteEnum(double value, boolean ttd)
	{
		switch(String.valueOf(value))
		{
			case "1.4":
				return TechTypes.LTE1_4TDD;
			case "3.0":
				return TechTypes.LTE3TDD;
			case "5.0":
				return TechTypes.LTE5TDD;				
			case "10.0":
				return TechTypes.LTE10TDD;
			case "20.0":
				return TechTypes.LTE20TDD;
			case "15.0":
				return TechTypes.LTE15TDD;
		}	
		return TechTypes.UNKNOWN;
	}
	
}
