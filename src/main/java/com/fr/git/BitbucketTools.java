/*
 * Queries a Bitbucket-style REST server for the repositories of a project, with their clone links
 * and branch names. The endpoint and credentials are fixed at construction and passed to
 * RequestUtils.request on every call. getRepoNames pages through the project's repo list to
 * collect slugs. The public methods then request each repo's detail record, and return either bare
 * clone links or GitRepo objects filled with one protocol's link and the branches from
 * getBranches.
 */
package com.fr.git;

import com.fr.Utils;
import com.fr.config.Constants;
import com.fr.git.repo.GitRepo;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no per-call state beyond the three constructor values, so one instance can serve repeated
 * queries for different projects.
 */
public class BitbucketTools {
    private String restEndPoint;
    private String username;
    private String password;

    /**
     * Values are stored as given, with no check; an empty or wrong endpoint only shows up when a
     * request is built from it.
     */
    public BitbucketTools(String restEndPoint, String username, String password) {
        this.restEndPoint = restEndPoint;
        this.username = username;
        this.password = password;
    }

    //get all repos name under the spicified project
    private Set<String> getRepoNames(String projectName) throws JSONException {
        String url = Utils.pathJoin(restEndPoint, Constants.SLUG_PROJECTS, projectName, Constants.SLUG_REPOS);
        String rs = RequestUtils.request(username, password, url);

        Set<String> repoNames = new HashSet<>();
        // An empty response gives an empty set, but a non-empty body that is not valid JSON throws
        // JSONException. Every page is read, from each page's nextPageStart until isLastPage.
        while(Utils.isNotEmpty(rs)) {
            JSONObject jo = new JSONObject(rs);
            JSONArray reposJA = jo.getJSONArray("values");
            for(int i = 0; i < reposJA.length(); i++) {
                JSONObject repoJO = reposJA.getJSONObject(i);
                // The slug, not the display name, names the repo in the later request paths; the
                // set drops duplicate slugs, so one repo is never fetched twice later.
                repoNames.add(repoJO.getString("slug"));
            }
            // A page without isLastPage counts as last, since optBoolean defaults to true; if
            // isLastPage is false but nextPageStart is missing, getInt throws JSONException. The
            // start offset is appended with "?", so the base url must carry no query of its own.
            rs = jo.optBoolean("isLastPage", true) ? null
                    : RequestUtils.request(username, password, url + "?start=" + jo.getInt("nextPageStart"));
        }
        return repoNames;
    }

    //return the git cline links of remote repos under the spicified project
    public Set<String> getRemoteGitUrls(String projectName, boolean sshOnly) throws JSONException {
        Set<String> repoNames = this.getRepoNames(projectName);
        Set<String> gitCloneLinks = new HashSet<>();
        // A project with no repos, or an empty first response, returns an empty set without any
        // further requests.
        if(repoNames.size() > 0) {
            for(String repoName : repoNames) {
                String url = Utils.pathJoin(restEndPoint, Constants.SLUG_PROJECTS,
                                                          projectName,
                                                          Constants.SLUG_REPOS,
                                                          repoName);
                String rs = RequestUtils.request(username, password, url);
                // A repo whose detail request comes back empty is skipped silently, so it adds no
                // links.
                if(Utils.isNotEmpty(rs)) {
                    JSONObject repoDetailJO = new JSONObject(rs);
                    JSONArray links = repoDetailJO.getJSONObject("links").getJSONArray("clone");
                    for(int i = 0; i < links.length(); i++) {
                        JSONObject linkJO = links.getJSONObject(i);
                        // With sshOnly true, only links whose name is exactly "ssh" are kept; with
                        // false, every clone link of every protocol is kept, so one repo can add
                        // several hrefs. Links from all repos go into one set and can't be traced
                        // back to their repo.
                        if(sshOnly) {
                            if(linkJO.getString("name").equals("ssh")) {
                                String link = linkJO.getString("href");
                                gitCloneLinks.add(link);
                            }
                        }
                        else {
                            String link = linkJO.getString("href");
                            gitCloneLinks.add(link);
                        }
                    }
                }
            }
        }
        return gitCloneLinks;
    }

    //return all remote repos under the specified project based on git ssh protocol
    public Set<GitRepo> getRepos(String projectName) throws JSONException {
        return this.getRepos(projectName, "ssh");
    }

    //return all remote repos under the specified project based on specified git protocol
    public Set<GitRepo> getRepos(String projectName, String type) throws JSONException {
        Set<String> repoNames = this.getRepoNames(projectName);
        Set<GitRepo> gitRepos = new HashSet<>();
        // Progress goes to standard output before the per-repo requests, which cost one detail
        // request plus the branch pages for each repo.
        System.out.println("Fetching information of repos under " + projectName + "...");
        if(repoNames.size() > 0) {
            for(String repoName : repoNames) {
                gitRepos.add(this.getGitRepo(projectName, repoName, type));
            }
        }
        return gitRepos;
    }

    /**
     * Makes at least one request for the repo detail. If that response is empty or lists no clone
     * links, the GitRepo comes back with no href and no branches set on it.
     */
    public GitRepo getGitRepo(String projectName, String repoName, String type) {
        GitRepo repo = new GitRepo(repoName);
        String url = Utils.pathJoin(restEndPoint, Constants.SLUG_PROJECTS,
                                                      projectName,
                                                      Constants.SLUG_REPOS,
                                                      repoName);
        String rs = RequestUtils.request(username, password, url);
        if(Utils.isNotEmpty(rs)) {
            JSONObject repoDetailJO = new JSONObject(rs);
            JSONArray links = repoDetailJO.getJSONObject("links").getJSONArray("clone");
            for(int i = 0; i < links.length(); i++) {
                JSONObject linkJO = links.getJSONObject(i);
                // The type must equal the link's name exactly. For example, "ssh" fills sshHref,
                // while "http" or any other matching name fills httpHref.
                if(linkJO.getString("name").equals(type)) {
                    String link = linkJO.getString("href");
                    if(type.equals("ssh")) {
                        repo.setSshHref(link);
                    }
                    else {
                        repo.setHttpHref(link);
                    }
                }
                repo.setBranches(this.getBranches(projectName, repoName));
            }
        }
        return repo;
    }

    /**
     * Reads every page of restEndPoint/projects/{projectName}/repos/{repoName}/branches and keeps
     * each branch's displayId.
     */
    private String[] getBranches(String projectName, String repoName) throws JSONException {
        String url = Utils.pathJoin(restEndPoint, Constants.SLUG_PROJECTS,
                                                      projectName,
                                                      Constants.SLUG_REPOS,
                                                      repoName,
                                                      Constants.SLUG_BRANCHES);
        String rs = RequestUtils.request(username, password, url);

        Set<String> branches = new HashSet<>();
        while(Utils.isNotEmpty(rs)) {
            JSONObject  jo = new JSONObject(rs);
            JSONArray branchesJA = jo.getJSONArray("values");
            for(int i = 0; i < branchesJA.length(); i++) {
                JSONObject o = branchesJA.getJSONObject(i);
                branches.add(o.getString("displayId"));
            }
            rs = jo.optBoolean("isLastPage", true) ? null
                    : RequestUtils.request(username, password, url + "?start=" + jo.getInt("nextPageStart"));
        }
        // Duplicate displayIds are merged by the set, and the array follows the HashSet's
        // iteration order, not the order the server listed them.
        return branches.toArray(new String[branches.size()]);
    }
}
