/*
 * Supplies the admin account's user details and changes its password.
 */
package com.fennoza.via.servers.manager.services;

import org.springframework.security.core.userdetails.UserDetails;

public interface UserService {

    UserDetails getAdminUser();

    void updatePassword(String newPassword);

}
