/*
 * Supplies the class name for the reflective user id generator loading in SDKManager, plus a
 * standalone random id in the same 'A_' format as SDKManager's fallback.
 */
package com.MeltaRa.coresdk;

import java.util.Date;
import java.util.Random;

public class UserIdGeneratorHelper {

    private static final String defaultClassName = "com.MeltaRa.coresdk.UserIdGenerator";
    private static final String className = "com.MeltaRa.coresdk.generator.AttUserIdGenerator";
    
    public static String getClassname()
    {
        // className is a non-empty constant, so this branch is always taken and the default is
        // never returned.
        if (null != className && !"".equalsIgnoreCase(className) )
        {
            return className;
        }
        
        return defaultClassName;
    }
    
    /**
     * Create a random User Id
     * 
     * @return the new User Id
     */
    public static String getRandomSLUserId()
    {
        // Six random digits follow 'A_', then current milliseconds.
        String user = "A_";
        for(int i=0;i<6;i++)
        {
            int tx = (new Random().nextInt(10))%10;
            if (tx<0) tx=-tx;
            user+=String.valueOf(tx);
        }
        user += String.valueOf((new Date()).getTime());
        
        return user;
    }
    
}
