-- 本地个人库结构：PersonDBSource 第一次建库时执行，语句以分号分隔。
-- sendTime 存为文本 yyyy-MM-dd HH:mm:ss（KSUtil.dateToTimestampString），
-- 可与 datetime(?) 直接比较，读出时驱动的 getTimestamp 能解析成 java.sql.Timestamp。
CREATE TABLE IF NOT EXISTS DIALOGRECORD_COLLEAGUE (
	id INTEGER PRIMARY KEY AUTOINCREMENT,
	senderId INTEGER,
	senderName VARCHAR(100),
	receiverId INTEGER,
	recContent TEXT,
	sendTime TIMESTAMP
);
