/*
 * Holds one repository's name, SSH and HTTP clone URLs and branch names, with the values filled in
 * through setters after construction. getGitHref picks the SSH URL first, then the HTTP one.
 * equals and hashCode cover all four fields, comparing branch arrays element by element in order.
 */
package com.fr.git.repo;

import java.util.Arrays;

public class GitRepo {
    private String repoName;
    private String sshHref;
    private String httpHref;
    /**
     * Stays null until setBranches is called.
     */
    private String[] branches;

    public GitRepo(String repoName) {
        this.repoName = repoName;
    }

    public String getRepoName() {
        return repoName;
    }

    public void setRepoName(String repoName) {
        this.repoName = repoName;
    }

    public String getSshHref() {
        return sshHref;
    }

    public void setSshHref(String sshHref) {
        this.sshHref = sshHref;
    }

    /**
     * With both URLs set, the SSH one is returned; with neither set, the result is null.
     */
    public String getGitHref() {
        if(sshHref != null) {
            return sshHref;
        }
        else {
            if(httpHref != null) {
                return httpHref;
            }
        }
        return null;
    }

    /**
     * Returns the stored array itself, so callers that change its elements also change this
     * object's equality and hash.
     */
    public String[] getBranches() {
        return branches;
    }

    public void setBranches(String[] branches) {
        this.branches = branches;
    }

    public String getHttpHref() {
        return httpHref;
    }

    public void setHttpHref(String httpHref) {
        this.httpHref = httpHref;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof GitRepo)) return false;

        GitRepo repo = (GitRepo) o;

        // A null repoName on this side throws NullPointerException here.
        if (!getRepoName().equals(repo.getRepoName())) return false;
        if (getSshHref() != null ? !getSshHref().equals(repo.getSshHref()) : repo.getSshHref() != null) return false;
        if (getHttpHref() != null ? !getHttpHref().equals(repo.getHttpHref()) : repo.getHttpHref() != null) return false;
        // Order matters: branches {a, b} and {b, a} are unequal, while two null arrays count as
        // equal.
        return Arrays.equals(getBranches(), repo.getBranches());

    }

    @Override
    public int hashCode() {
        // Every field has a setter, so changing one while the object sits in a HashSet leaves it
        // stored under its old hash.
        int result = getRepoName().hashCode();
        result = 31 * result + (getSshHref() != null ? getSshHref().hashCode() : 0);
        result = 31 * result + (getHttpHref() != null ? getHttpHref().hashCode() : 0);
        result = 31 * result + Arrays.hashCode(getBranches());
        return result;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("GitRepo{");
        sb.append("repoName='").append(repoName).append('\'');
        sb.append(", sshHref='").append(sshHref).append('\'');
        sb.append(", httpHref='").append(httpHref).append('\'');
        sb.append(", branches=").append(Arrays.toString(branches));
        sb.append('}');
        return sb.toString();
    }
}
