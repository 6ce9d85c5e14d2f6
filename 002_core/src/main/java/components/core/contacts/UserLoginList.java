package components.core.contacts;

import components.base.locking.ReadWriteLockList;
import components.common.backend.login.UserLogin;

/**
 * Backend logins of a client or customer
 */
public class UserLoginList extends ReadWriteLockList<UserLogin> {
    private static final long serialVersionUID = 1L;

    public UserLogin getById(String userId) throws InterruptedException {
        getReadLock();
        try {
            for (UserLogin l : this)
                if (l.userId != null && l.userId.equals(userId))
                    return l;
            return null;
        } finally {
            releaseReadLock();
        }
    }

    public UserLogin getByLogin(String login) throws InterruptedException {
        getReadLock();
        try {
            for (UserLogin l : this)
                if (l.userLogin != null && l.userLogin.equals(login))
                    return l;
            return null;
        } finally {
            releaseReadLock();
        }
    }

    /**
     * Like getByLogin, ignoring case
     */
    public UserLogin getByLoginEx(String login) throws InterruptedException {
        getReadLock();
        try {
            for (UserLogin l : this)
                if (l.userLogin != null && l.userLogin.equalsIgnoreCase(login))
                    return l;
            return null;
        } finally {
            releaseReadLock();
        }
    }
}
