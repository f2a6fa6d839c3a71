/*
 * Represents a study with extra patient and study fields; the constructor turns raw age and sex
 * codes into display text, and the getters return the stored strings.
 */
package com.calretro.epvweb.client;

import com.calretro.epvweb.shared.ERDoc;
import com.calretro.epvweb.shared.ERStudy;

public class ERStudyClient extends ERStudy 
{
	String m_strPatientDOB;
	String m_strPatientSex;
	String m_strPatientAge;
	String m_strAccn;
	String m_strDescription;

	
	public ERStudyClient (ERDoc doc, final String UID, final String SID, final String date, final String description, 
			boolean bLocal, final String name, final String dob, final String _age, final String _sex, final String accn) 
	{
		super(doc, UID, SID, name, date, bLocal);
		
		m_strPatientDOB = dob;
		m_strAccn = accn;
		m_strDescription = description;

		m_strPatientAge= "";
		// Age must be exactly four characters: three digits and a unit letter Y, M, W or D. For
		// example "045Y" becomes "(45 years old)" and "001M" becomes "(1 month old)"; anything
		// else leaves the age empty.
		if( _age != null && _age.length() == 4 )
		{
		  String unit = "";
		  if( _age.charAt( 3 ) == 'Y' ) unit = " year";
      if( _age.charAt( 3 ) == 'M' ) unit = " month";
      if( _age.charAt( 3 ) == 'W' ) unit = " week";
      if( _age.charAt( 3 ) == 'D' ) unit = " day";			  
        
      if( !unit.isEmpty() )
      {
        int number = -1;
        // A non-numeric or negative prefix leaves number below zero, so the age stays empty.
        try{number = Integer.parseInt( _age.substring( 0, 3 ) );}catch(Exception ex){}
        if( number >= 0 )
          m_strPatientAge = "(" + Integer.toString( number ) + unit + (number > 1 ? "s " : " ") + "old)";
      }      		  
		}
		
		// "F" becomes Female and "M" becomes Male; any other non-empty code, such as "O", becomes
		// "Sex: O", and null or empty gives "".
		m_strPatientSex = "";
		if( _sex != null && _sex.compareTo( "F" ) == 0 )	
			m_strPatientSex = "Female";
		
		if( _sex != null && _sex.compareTo( "M" ) == 0 )  
			m_strPatientSex = "Male";

		if( m_strPatientSex.isEmpty() && _sex != null && !_sex.isEmpty() )
			m_strPatientSex = "Sex: " + _sex;
	}
	
	public String GetPatientDOB(){return m_strPatientDOB;}
	public String GetPatientSex(){return m_strPatientSex;}
	public String GetPatientAge(){return m_strPatientAge;}
	public String GetAccn(){return m_strAccn;}
	public String GetDescription(){return m_strDescription;}
	
}
