INSERT INTO bless (book, chapter, verse, sent) VALUES (430, 3, 16, 0);
INSERT INTO bless (book, chapter, verse, sent) VALUES (10, 1, 1, 0);
INSERT INTO bless (book, chapter, verse, sent) VALUES (430, 1, 1, 0);
