package cn.valvivia.starshow;

/**
 * NONE is declared first, so its ordinal is 0.
 */
public enum ModuleType{
	NONE,
	STORY,//儿童故事
	MUSIC,
	FRIEND,
	MOVIE,//歌曲电影
	};
