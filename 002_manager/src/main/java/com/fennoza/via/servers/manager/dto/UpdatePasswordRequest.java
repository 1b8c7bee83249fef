/*
 * Request body carrying a new admin password.
 */
package com.fennoza.via.servers.manager.dto;

import javax.validation.constraints.NotBlank;

public class UpdatePasswordRequest {

    /**
     * When the body is validated, Bean Validation rejects null, empty or whitespace-only values
     * with this message.
     */
    @NotBlank(message = "newPassword is mandatory")
    private String newPassword;

    public String getNewPassword() {
        return newPassword;
    }

    public UpdatePasswordRequest setNewPassword(String newPassword) {
        this.newPassword = newPassword;
        return this;
    }
}
