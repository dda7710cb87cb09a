/*
 * Shared constants for a product name and the default registration server address and path.
 */
package com.garderel.registration;

public class RegistrationProps
{
    public static final String WAVES = "Waves";
    public static final String REGISTRATION_SITE = "http://registration.example/eqserver";
    public static final String REGISTRATION_PATH = "public/registration";
}
