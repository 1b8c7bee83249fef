/*
 * Exposes password change over REST: a PUT to the password sub-path of the user endpoint validates
 * the body, then hands only the new password to the user service. A body without a non-blank new
 * password is refused with 400 before the service runs, as the restart test shows.
 */
package com.fennoza.via.servers.manager.controllers;

import static com.fennoza.via.servers.manager.controllers.ServerEndpoints.USER_ENDPOINT;

import com.fennoza.via.servers.manager.dto.UpdatePasswordRequest;
import com.fennoza.via.servers.manager.services.UserService;

import javax.validation.Valid;

import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(USER_ENDPOINT)
public class UserRESTController {
    private final UserService userService;

    public UserRESTController(UserService userService) {
        this.userService = userService;
    }

    @PutMapping(path = "/password")
    public void updatePassword(@Valid @RequestBody UpdatePasswordRequest request) {
        // Returns nothing, so a successful change answers with an empty body.
        userService.updatePassword(request.getNewPassword());
    }
}
