/*
 * Package-private levels of user activity, from active to long inactive.
 */
package ch.schiller.services.power;

enum EPowersaveLevel {
    
    Active,
    Inactive,
    LongInactive;
            
    
}
