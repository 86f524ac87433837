/*
 * Holds two maps keyed by institution uid: LIFE shells and Clickbox login sessions. They live in a
 * Spring singleton service, so every user of the bean sees the same state.
 */
package com.cz.cgm.clickboxserver.service;

import com.cgm.life.client.Shell;
import com.cz.cgm.clickboxapi.dto.LoggedUserDto;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Service;

/** LIFE shells and Clickbox sessions of the institutions, shared by all runs. */
@Service
public class LoggedUserService {
    /**
     * ConcurrentHashMap lets several threads read and change these maps at once. The getters hand
     * out the live maps, so every change is seen by all users of the bean.
     */
    private final Map<String, Shell> shells = new ConcurrentHashMap<>();
    private final Map<String, LoggedUserDto> loggedUsers = new ConcurrentHashMap<>();

    public Map<String, Shell> getShells() {
        return this.shells;
    }

    public Map<String, LoggedUserDto> getLoggedUsers() {
        return this.loggedUsers;
    }

    public void putLoggedUser(String institutionUid, LoggedUserDto loggedUserDto) {
        this.loggedUsers.put(institutionUid, loggedUserDto);
    }

    public void removeLoggedUser(String institutionUid) {
        this.loggedUsers.remove(institutionUid);
    }
}
