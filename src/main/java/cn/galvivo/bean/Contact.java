package cn.galvivo.bean;

import java.util.List;

/**
 * A person in the phone's contacts and their numbers.
 */
public class Contact {
    private String id;
    private String name;
    private List<String> phones;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<String> getPhones() {
        return phones;
    }

    public void setPhones(List<String> phones) {
        this.phones = phones;
    }
}
