-- Main database of the made-up city of Beldmouth (assets/en/main.sqlite), built by build.sh.
-- Every table and column here is one the app reads from the main DB (database/*Db.java and
-- their callers); the shapes follow the CREATE statements in the Db classes where they exist.
-- DbManager opens the file as SQLiteOpenHelper version 1.
PRAGMA user_version = 1;

-- SQLiteOpenHelper opens the file without NO_LOCALIZED_COLLATORS.
CREATE TABLE android_metadata (locale TEXT);
INSERT INTO android_metadata VALUES ('en_US');

-- Content version (VersionDb): >1 extended marker columns, >=5 addr_search.msa_search,
-- >=7 map_list type_id 4/19 as easy-search defaults.
CREATE TABLE version (sqlite INTEGER);
INSERT INTO version VALUES (7);

-- Main screen buttons (MainMenuDb). type = IntentChooser type; for type "map" button_id is the
-- map_list.map_id and url carries it too; other types get url (a page, a picture) as their "url".
CREATE TABLE main_menu (id INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL  UNIQUE , icon_url, title, type, url, buttons_order INTEGER, button_id INTEGER, updated BOOL);
INSERT INTO main_menu (icon_url, title, type, url, buttons_order, button_id, updated) VALUES
 ('http://guides.example/icons/sights.png', 'Sights', 'map', '1', 1, 1, 0),
 ('http://guides.example/icons/museums.png', 'Museums', 'map', '2', 2, 2, 0),
 ('http://guides.example/icons/restaurants.png', 'Restaurants', 'map', '3', 3, 3, 0),
 ('http://guides.example/icons/hotels.png', 'Hotels', 'map', '4', 4, 4, 0),
 ('http://guides.example/icons/parks.png', 'Parks', 'map', '5', 5, 5, 0),
 ('http://guides.example/icons/search.png', 'Search', 'search', NULL, 6, 0, 0),
 ('http://guides.example/icons/favorites.png', 'Favourites', 'favorites', NULL, 7, 0, 0),
 ('http://guides.example/icons/route.png', 'My days', 'route', NULL, 8, 0, 0),
 ('http://guides.example/icons/routing.png', 'Directions', 'routing', NULL, 9, 0, 0),
 ('http://guides.example/icons/invitation.png', 'Offers', 'invitation', NULL, 10, 0, 0),
 ('http://guides.example/icons/about.png', 'About Beldmouth', 'webview', 'http://guides.example/about/', 11, 0, 0),
 ('http://guides.example/icons/categories.png', 'All categories', 'categories_list', NULL, 12, 0, 0),
 ('http://guides.example/icons/picture.png', 'Harbour view', 'picture', 'http://guides.example/img/beldmouth-banner.jpg', 13, 0, 0);

-- Left drawer (LeftMenuDb), ordered by button_index; item_type = IntentChooser type.
CREATE TABLE left_menu (item_name TEXT, item_type TEXT, item_url TEXT, button_id INTEGER, button_index INTEGER);
INSERT INTO left_menu VALUES
 ('Main menu', 'main', NULL, 1, 1),
 ('Favourites', 'favorites', NULL, 2, 2),
 ('My days', 'route', NULL, 3, 3),
 ('Offers', 'invitation', NULL, 4, 4),
 ('Settings', 'settings', NULL, 5, 5),
 ('Premium', 'premium_access', NULL, 6, 6),
 ('Contact us', 'contact_us', 'info@guides.example', 7, 7),
 ('Guides nearby', 'easy_apps_relations', 'http://guides.example/guides.json', 8, 8),
 ('More guides', 'apps_relations', 'http://guides.example/guides.json', 9, 9);

-- First catalogue level (MapListFirstDb).
CREATE TABLE map_list_first (map_id INTEGER, map_name TEXT);
INSERT INTO map_list_first VALUES
 (101, 'See and do'),
 (102, 'Eat and stay');

-- Maps / categories (MapListDb). type_id 4 = attractions, 3 = second route source,
-- 19 = easy-search default (with 4).
CREATE TABLE map_list (id INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL  UNIQUE , map_id INTEGER , map_name TEXT, map_icon TEXT, type_id INTEGER, map_id_first INTEGER);
INSERT INTO map_list (map_id, map_name, map_icon, type_id, map_id_first) VALUES
 (1, 'Sights', 'http://guides.example/icons/sights.png', 4, 101),
 (2, 'Museums', 'http://guides.example/icons/museums.png', 3, 101),
 (3, 'Restaurants', 'http://guides.example/icons/restaurants.png', 19, 102),
 (4, 'Hotels', 'http://guides.example/icons/hotels.png', 1, 102),
 (5, 'Parks', 'http://guides.example/icons/parks.png', 2, 101);

-- Points (MarkersDb): the MarkersDb CREATE plus the columns read when version > 1.
CREATE TABLE markers (id INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL  UNIQUE , icon_url , name NOT NULL , latitude FLOAT NOT NULL, longitude FLOAT NOT NULL, more_info_url, description,favorite BOOL, map_name TEXT, map_id INTEGER, recommended BOOL, user_point BOOL, server_id INTEGER, country , city , address, gallery, gallery_author TEXT, author TEXT, updated BOOL, tel_ext TEXT, website, email, opening_hours, descriptionUrl TEXT, descriptionAuthor INTEGER, ratingPlus INTEGER, ratingMinus INTEGER);
INSERT INTO markers (icon_url, name, latitude, longitude, more_info_url, description, favorite, map_name, map_id, recommended, user_point, server_id, country, city, address, gallery, gallery_author, author, updated, tel_ext, website, email, opening_hours, descriptionUrl, descriptionAuthor, ratingPlus, ratingMinus) VALUES
 ('http://guides.example/icons/sights.png', 'Beldmouth Cathedral', 50.0103, 10.0152, 'http://guides.example/point/1001', 'Gothic cathedral on the market square.', 0, 'Sights', 1, 1, 0, 1001, 'Beldland', 'Beldmouth', 'Market Street 1', 'http://guides.example/img/cathedral.jpg,http://guides.example/img/beldmouth-banner.jpg', 'A. Painter', 'Beldmouth Tourist Office', 0, '+49 100 1001', 'http://cathedral.guides.example', 'cathedral@guides.example', '09:00-18:00', 'http://guides.example/wiki/cathedral', 1, 12, 1),
 ('http://guides.example/icons/sights.png', 'Old Lighthouse', 50.0047, 10.0262, 'http://guides.example/point/1002', 'Lighthouse at the east end of the harbour.', 0, 'Sights', 1, 0, 0, 1002, 'Beldland', 'Beldmouth', 'Harbour Street 40', '', '', 'Beldmouth Tourist Office', 0, '', '', '', '10:00-17:00', '', 1, 5, 0),
 ('http://guides.example/icons/sights.png', 'Castle Beld', 50.0155, 10.0100, 'http://guides.example/point/1003', 'Ruins of the old castle.', 0, 'Sights', 1, 1, 0, 1003, 'Beldland', 'Beldmouth', 'Castle Road 10', 'http://guides.example/img/castle.jpg', 'B. Drawer', 'Beldmouth Tourist Office', 0, '+49 100 1003', '', '', '09:00-19:00', '', 1, 9, 2),
 ('http://guides.example/icons/museums.png', 'Maritime Museum', 50.0053, 10.0120, 'http://guides.example/point/1004', 'Ships and sailors of Beldmouth.', 0, 'Museums', 2, 0, 0, 1004, 'Beldland', 'Beldmouth', 'Harbour Street 12', '', '', 'Beldmouth Tourist Office', 0, '+49 100 1004', 'http://maritime.guides.example', '', '10:00-18:00', '', 1, 7, 1),
 ('http://guides.example/icons/museums.png', 'City History Museum', 50.0097, 10.0210, 'http://guides.example/point/1005', 'The story of the town.', 0, 'Museums', 2, 0, 0, 1005, 'Beldland', 'Beldmouth', 'Market Street 21', '', '', 'Beldmouth Tourist Office', 0, '', '', '', '10:00-16:00', '', 1, 3, 0),
 ('http://guides.example/icons/restaurants.png', 'The Anchor Tavern', 50.0047, 10.0060, 'http://guides.example/point/1006', 'Fish and chips by the water.', 0, 'Restaurants', 3, 1, 0, 1006, 'Beldland', 'Beldmouth', 'Harbour Street 3', '', '', 'Beldmouth Tourist Office', 0, '+49 100 1006', '', '', '11:00-23:00', '', 1, 20, 3),
 ('http://guides.example/icons/restaurants.png', 'Market Hall Bistro', 50.0103, 10.0080, 'http://guides.example/point/1007', 'Lunch in the old market hall.', 0, 'Restaurants', 3, 0, 0, 1007, 'Beldland', 'Beldmouth', 'Market Street 8', '', '', 'Beldmouth Tourist Office', 0, '', '', '', '08:00-20:00', '', 1, 4, 1),
 ('http://guides.example/icons/restaurants.png', 'Castle View Cafe', 50.0147, 10.0200, 'http://guides.example/point/1008', 'Cakes with a view of the castle park.', 0, 'Restaurants', 3, 0, 0, 1008, 'Beldland', 'Beldmouth', 'Castle Road 20', '', '', 'Beldmouth Tourist Office', 0, '', '', '', '09:00-18:00', '', 1, 6, 0),
 ('http://guides.example/icons/hotels.png', 'Harbour Hotel', 50.0053, 10.0180, 'http://guides.example/point/1009', 'Rooms facing the harbour.', 0, 'Hotels', 4, 0, 0, 1009, 'Beldland', 'Beldmouth', 'Harbour Street 18', '', '', 'Beldmouth Tourist Office', 0, '+49 100 1009', 'http://hotel.guides.example', 'hotel@guides.example', '00:00-24:00', '', 1, 8, 2),
 ('http://guides.example/icons/hotels.png', 'Station Inn', 50.0120, 10.0253, 'http://guides.example/point/1010', 'Small inn next to the station.', 0, 'Hotels', 4, 0, 0, 1010, 'Beldland', 'Beldmouth', 'Station Avenue 7', '', '', 'Beldmouth Tourist Office', 0, '', '', '', '00:00-24:00', '', 1, 2, 0),
 ('http://guides.example/icons/parks.png', 'Castle Park', 50.0167, 10.0200, 'http://guides.example/point/1011', 'Green park below the castle.', 0, 'Parks', 5, 0, 0, 1011, 'Beldland', 'Beldmouth', 'Castle Road 25', '', '', 'Beldmouth Tourist Office', 0, '', '', '', '', '', 1, 5, 0),
 ('http://guides.example/icons/parks.png', 'Mill Pond Gardens', 50.0070, 10.0047, 'http://guides.example/point/1012', 'Gardens round the old mill pond.', 0, 'Parks', 5, 0, 0, 1012, 'Beldland', 'Beldmouth', 'Mill Lane 4', '', '', 'Beldmouth Tourist Office', 0, '', '', '', '', '', 1, 1, 0);

-- Full-text copy of the marker names (the CREATE of MarkersVirtualDb), searched with name MATCH.
CREATE VIRTUAL TABLE IF NOT EXISTS markers_virtual USING fts4 (name NOT NULL, latitude FLOAT NOT NULL, longitude FLOAT NOT NULL, server_id INTEGER, tokenize=unicode61);
INSERT INTO markers_virtual (name, latitude, longitude, server_id) SELECT name, latitude, longitude, server_id FROM markers ORDER BY id;

-- Offline addresses (AddressSearchDb). msa_search (version >= 5): street name without the street
-- type word, then the house number, lower case, no spaces (matched with LIKE '%word1word2').
CREATE TABLE addr_search (latitude FLOAT, longitude FLOAT, msa_address TEXT, msa_search TEXT);
INSERT INTO addr_search VALUES
 (50.0047, 10.0060, 'Harbour Street 3, Beldmouth', 'harbour3'),
 (50.0053, 10.0120, 'Harbour Street 12, Beldmouth', 'harbour12'),
 (50.0053, 10.0180, 'Harbour Street 18, Beldmouth', 'harbour18'),
 (50.0047, 10.0262, 'Harbour Street 40, Beldmouth', 'harbour40'),
 (50.0103, 10.0152, 'Market Street 1, Beldmouth', 'market1'),
 (50.0103, 10.0080, 'Market Street 8, Beldmouth', 'market8'),
 (50.0097, 10.0210, 'Market Street 21, Beldmouth', 'market21'),
 (50.0155, 10.0100, 'Castle Road 10, Beldmouth', 'castle10'),
 (50.0147, 10.0200, 'Castle Road 20, Beldmouth', 'castle20'),
 (50.0120, 10.0253, 'Station Avenue 7, Beldmouth', 'station7'),
 (50.0070, 10.0047, 'Mill Lane 4, Beldmouth', 'mill4'),
 (50.0125, 10.0147, 'Church Street 5, Beldmouth', 'church5');

-- Full-text addresses (AddressSearchVirtualDb), searched with msa_search MATCH 'word1*word2*'.
CREATE VIRTUAL TABLE addr_search_virtual USING fts4 (latitude, longitude, msa_address, msa_search, tokenize=unicode61);
INSERT INTO addr_search_virtual (latitude, longitude, msa_address, msa_search)
 SELECT latitude, longitude, msa_address, lower(replace(msa_address, ',', '')) FROM addr_search;
