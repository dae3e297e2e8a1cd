CREATE TABLE IF NOT EXISTS MEMBER (_id INTEGER PRIMARY KEY AUTOINCREMENT, member_id INTEGER, member_first_name TEXT, member_last_name TEXT, member_thumb TEXT, member_is_friend INTEGER DEFAULT 0)
