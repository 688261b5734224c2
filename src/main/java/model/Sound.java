/*
 * Holds one sound entry as mutable fields: id, file path, title, nickname, a local flag and a
 * status of the list adapter's Action type. The constructor sets every field and each has a getter
 * and setter. No values are checked, so any field may be null.
 */
package model;

import adapter.ListSoundAdapter;

public class Sound {

	private String soundId;
	private String path;
	private String title;
	private String nickname;
	/**
	 * Boxed Boolean, so getIslocal can return null, and unboxing it in a condition would then
	 * throw.
	 */
	private Boolean islocal;
    private ListSoundAdapter.Action status;

    public Sound(String _soundId, String _path, String _title, String _nickname, Boolean _islocal,ListSoundAdapter.Action _status){
		soundId = _soundId;
		path = _path;
		title = _title;
		nickname = _nickname;
		islocal = _islocal;
        status = _status;
	}

    public ListSoundAdapter.Action getStatus() {
        return status;
    }

    public void setStatus(ListSoundAdapter.Action status) {
        this.status = status;
    }

    public String getSoundId() {
		return soundId;
	}

	public void setSoundId(String soundId) {
		this.soundId = soundId;
	}

	public Boolean getIslocal() {
		return islocal;
	}

	public void setIslocal(Boolean islocal) {
		this.islocal = islocal;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

}
