package lv.inbox.mailapp.rest.model;

import java.io.Serializable;

/**
 * A recipient token of the compose address fields.
 */
public class Contact implements Serializable {

    private Long id;
    private String name;
    private String email;
    private String last;

    public Contact() {
    }

    public Contact(Long id, String name, String email, String last) {
        this.id = id;
        this.name = name;
        this.email = email;
        this.last = last;
    }

    public Long getId() {
        return id;
    }

    public String getEmail() {
        return email;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name != null && !name.isEmpty() ? name : email;
    }
}
