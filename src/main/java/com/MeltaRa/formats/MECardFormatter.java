package com.MeltaRa.formats;

public class MECardFormatter {
    
    private static final String MECARD_HEAD 		= "MECARD:";
    private static final String MECARD_NAME 		= "N:";
    private static final String MECARD_TEL 			= "TEL:";
    private static final String MECARD_EMAIL 		= "EMAIL:";
    private static final String MECARD_ADDRESS 		= "ADR:";
    private static final String MECARD_NOTE 		= "NOTE:";
    private static final String MECARD_COMPANY 		= "ORG:";

    /*

    MECARD:N:   Family Name, Given Name;
                TEL:   Telephone Number;
                EMAIL: Email Address;
                ADR:   Address;
                ORG:   Company;
                NOTE:  Notes;
                ;
    */
    
    public static String format(String firstName, String lastName, String phone, String email, String contAddr, String company, String notes) {

        // Without a first or last name nothing is written, so the result is "" and all other
        // fields are dropped.
        String mecardString = "";
        boolean hasName = false;
        boolean hasFirstName = !isStringEmpty(firstName);
        boolean hasLastName = !isStringEmpty(lastName);
        
        // check name            
        if (hasFirstName && hasLastName) {
            // The name is written last name first. For example, Ann Lee with phone 555 gives
            // "MECARD:N:Lee,Ann;TEL:555;;".
            mecardString = mecardString.concat(MECARD_HEAD + MECARD_NAME + lastName + "," + firstName + ";");
            hasName = true;
        }
        else if (hasFirstName && !hasLastName) {
            mecardString = mecardString.concat(MECARD_HEAD + MECARD_NAME + firstName + ";");
            hasName = true;
        }
        else if (!hasFirstName && hasLastName) {
            mecardString = mecardString.concat(MECARD_HEAD + MECARD_NAME + lastName + ";");
            hasName = true;
        }
        
        // check phone
        if (hasName && !isStringEmpty(phone)) {
            mecardString = mecardString.concat(MECARD_TEL + phone + ";");
        }
        
        // check email
        if (hasName && !isStringEmpty(email)) {
            mecardString = mecardString.concat(MECARD_EMAIL + email + ";");
        }
        
        // check address contAddr
        if (hasName && !isStringEmpty(contAddr)) {
            mecardString = mecardString.concat(MECARD_ADDRESS + contAddr + ";");
        }

        // check company
        if (hasName && !isStringEmpty(company)) {
            mecardString = mecardString.concat(MECARD_COMPANY + company + ";");
        }

        // check notes
        if (hasName && !isStringEmpty(notes)) {
            mecardString = mecardString.concat(MECARD_NOTE + notes + ";");
        }

        // The extra ";" closes the card, so a non-empty result always ends in ";;".
        if (hasName)
            mecardString = mecardString.concat(";");
         
        return mecardString;
    }

    /**
     *
     * @param mecardString
     * @return  null if the string is not a MECARD with a name, otherwise
     *          array of strings in the following order:
     *          [0] first name - always presented
     *          [1] last name - always presented
     *          [2] phone - always presented, but it can be empty string
     *          [3] email - always presented, but it can be empty string
     *          [4] address - always presented, but it can be empty string
     *          [5] company - always presented, but it can be empty string
     *          [6] notes - always presented, but it can be empty string
     */
    public static String[] parse(String mecardString) {
        String[] parsedResult = new String[7];
        // split drops trailing empty strings, so the closing ";;" adds no parts. A string of only
        // semicolons gives an empty array, which is why partLen is checked.
        String[] mecardParts = mecardString.split(";");
        int partLen = mecardParts.length;
        if (partLen != 0 && mecardParts[0].startsWith(MECARD_HEAD) && mecardParts[0].contains(MECARD_NAME)) {

            int startPos = mecardParts[0].indexOf(MECARD_NAME) + MECARD_NAME.length();
            String rawName = mecardParts[0].substring(startPos).trim();
            
            // split last name first name
            int namePos = rawName.indexOf(',');

            // Text before the comma is the last name, matching the "last,first" order written by
            // format.
            if (namePos >= 0) {
                parsedResult[1] = rawName.substring(0, namePos).trim();
                parsedResult[0] = rawName.substring(namePos+1).trim();
            }
            else {
                // Without a comma, the whole name becomes the first name. A card formatted from a
                // last name alone therefore comes back in slot 0.
                parsedResult[0] = rawName;
                parsedResult[1] = "";
            }
            
            // Each part is tested against the tags in this order, by indexOf anywhere in the part.
            // If a tag is repeated, its last value wins.
            for (int i=1; i<partLen; i++) {
                int partStartPos;
                if ((partStartPos = mecardParts[i].indexOf(MECARD_TEL)) >= 0) {
                    parsedResult[2] = mecardParts[i].substring(partStartPos + MECARD_TEL.length()).trim();
                }
                else if ((partStartPos = mecardParts[i].indexOf(MECARD_EMAIL)) >= 0) {
                    parsedResult[3] = mecardParts[i].substring(partStartPos + MECARD_EMAIL.length()).trim();
                }
                else if ((partStartPos = mecardParts[i].indexOf(MECARD_ADDRESS)) >= 0) {
                    parsedResult[4] = mecardParts[i].substring(partStartPos + MECARD_ADDRESS.length()).trim();
                }
                else if ((partStartPos = mecardParts[i].indexOf(MECARD_COMPANY)) >= 0) {
                    parsedResult[5] = mecardParts[i].substring(partStartPos + MECARD_COMPANY.length()).trim();
                }
                else if ((partStartPos = mecardParts[i].indexOf(MECARD_NOTE)) >= 0) {
                    parsedResult[6] = mecardParts[i].substring(partStartPos + MECARD_NOTE.length()).trim();
                }
            }

            // Fields missing from the card become "", so on success every slot is non-null.
            for (int i=0; i<parsedResult.length; i++) {
                if (parsedResult[i] == null) {
                    parsedResult[i] = "";
                }
            }
        }
        else {
            parsedResult = null;
        }
        
        return parsedResult;
    }
    
    private static boolean isStringEmpty(String s) {
    	return s == null || s.length() == 0;
    }
}
