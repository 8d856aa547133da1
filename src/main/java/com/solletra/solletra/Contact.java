/*
 * Plain Serializable record of a contact's details and postal address, so it can be passed in
 * Intent extras or Bundles.
 */
package com.solletra.solletra;

import java.io.Serializable;

@SuppressWarnings({"WeakerAccess", "unused", "CanBeFinal"})
public class Contact implements Serializable {

    // Every field starts as an empty string, so an unset field reads as "" rather than null.
    public String id = "";
    public String name = "";
    public String a_notes = "";
    public String a_marketing_flag = "";
    public String phone_number = "";
    public String avatar = "";
    public String email_address = "";
    // Mail Postal
    public String address_number = "";
    public String address_street = "";
    public String address_city = "";
    public String address_state = "";
    public String address_zip = "";
    public String address_country = "";
    public String teamid = "";
    // Activation and quote
    public String activation = "";
    public String quote = "";
    public String DateSnippet = "";

}
