/*
 * Provides the single admin account as a UserPrincipal and stores password changes. Both the
 * configured default and any new password are hashed with the injected PasswordEncoder before they
 * reach AdminPasswordDAO.
 */
package com.fennoza.via.servers.manager.services.impl;

import com.fennoza.via.servers.manager.persistence.dao.AdminPasswordDAO;
import com.fennoza.via.servers.manager.security.UserPrincipal;
import com.fennoza.via.servers.manager.services.UserService;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.stereotype.Service;

@Service
public class UserServiceImpl implements UserService {

  private final String defaultPassword;
  private final AdminPasswordDAO adminPasswordDAO;
  private final PasswordEncoder passwordEncoder;

  @Autowired
  public UserServiceImpl(@Value("${app.admin.defaultPassword}") String defaultPassword,
      AdminPasswordDAO adminPasswordDAO,
      PasswordEncoder passwordEncoder) {
    this.defaultPassword = defaultPassword;
    this.adminPasswordDAO = adminPasswordDAO;
    this.passwordEncoder = passwordEncoder;
  }
  
  /**
   * Runs the admin lookup once after injection and discards the result, so the DAO is read with
   * the encoded default at startup.
   */
  @PostConstruct
  void init() {
    getAdminUser();
  }

  @Override
  public UserDetails getAdminUser() {
    // The encoded default is handed to the DAO on every call, and whatever the DAO returns becomes
    // the principal's password.
    String password = adminPasswordDAO.readAdminPassword(passwordEncoder.encode(defaultPassword));
    return new UserPrincipal("admin", password);
  }
  
  @Override
  public void updatePassword(String newPassword) {
    // Only the encoded form is passed to the DAO for storage.
    adminPasswordDAO.saveAdminPassword(passwordEncoder.encode(newPassword));
  }

}
