/*
 * Holds the blacklist rules for one domain in three lists that the caller fills directly. check
 * rejects a URL that matches any rule and accepts it otherwise. startsWith rules are relative to
 * the domain.
 */
import java.util.ArrayList;

public class BlackList {

    public String domain;
    public ArrayList<String> startsWith, contains, endsWith;

    public BlackList(String url) {
        this.startsWith = new ArrayList<>();
        this.contains = new ArrayList<>();
        this.endsWith = new ArrayList<>();
        this.domain = url;
    }

    public boolean check(String url) {

        for (String item : startsWith) {
            if (url.startsWith(domain + item)) {
                return false;
            }
        }
        for (String item : contains) {
            if (url.contains(item)) {
                return false;
            }
        }
        for (String item : endsWith) {
            if (url.endsWith(item)) {
                return false;
            }
        }

        return true;
    }

    public boolean isEmpty() {
        if (startsWith.isEmpty() && contains.isEmpty() && endsWith.isEmpty()) {
            return true;
        }
        return false;
    }

    public boolean inDomain(String domain) {
        if (this.domain.equalsIgnoreCase(domain)) {
            return true;
        }
        return false;
    }

}
