package kd.epm.eb.formplugin.datalock.bgmddatalockcase;

public interface DataLockPageCache {
}
