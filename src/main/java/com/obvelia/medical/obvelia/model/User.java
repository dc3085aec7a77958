package com.obvelia.medical.obvelia.model;

public class User {

    private final String email;

    public User(String email) {
        this.email = email;
    }

    public String getEmail() {
        return email;
    }
}
