/*
 * Immutable pair of a login and a password string, fixed at construction.
 */
package ru.edu.velmetia.mtimobile.other;

public class LoginPassPair {
	private String _login;
	private String _pass;
	
	public LoginPassPair(String login, String pass){
		_login = login;
		_pass = pass;
	}

	public String getLogin(){
		return this._login;
	}
	
	public String getPass(){
		return this._pass;
	}
}
