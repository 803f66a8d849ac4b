/**
 * Script as example to:
 * Farm EzProxy data from the data farm,
 * Transform data and
 * Load data into the repository.
 * Utilize route builder to
 * process data in its from and to endpoint.
 */

jobs {

	job ("loadDataFarmData") {
		// Runs setup first, because the routes in dataFarming refer to the data sources and
		// endpoint strings that setup registers in services.
		runJobs ("setup", "dataFarming")
	}

	job ("setup") {
		loadProperties ("datafarm" ,"metridoc")
		// Loads the JDBC driver class named in the dataFarm settings before any data source is
		// built on it.
		Class.forName(dataFarm.driverClass).newInstance()

		// The name "dataFarm" must match the dataSource=dataFarm option on every source query
		// below; "repository" likewise serves the insert endpoints.
		services.put "dataFarm", dataSource(
				user: dataFarm.user,
				password: dataFarm.password,
				driverClass: dataFarm.driverClass,
				jdbcUrl: dataFarm.jdbcUrl
		)

		services.put "repository", dataSource(
				user: repository.user,
				password: repository.password,
				driverClass: repository.driverClass,
				jdbcUrl: repository.jdbcUrl
		)

		def rankSrc    = "sqlplus:select 'r' as id, rank, rank_name from ered_rank?dataSource=dataFarm"
		def rankDest   = "sqlplus:insert into rank_test(rank, rank_name) values(#rank, #rank_name)?dataSource=repository"

		// Each source query adds a constant id column ('r', 'p', 'j' or 's') so that dataBinder
		// can tell which columns to read from a row.
		def patronSrc  = "sqlplus:select 'p' as id, pennkey, org_code, rank from ered_person where pennkey_active_code = 'A' and " +
                "pennkey != '-' and org_code is not null and rank is not null?dataSource=dataFarm"
		// The #id, #org and #rank placeholders are filled from the keys of each map that
		// dataBinder builds.
		def patronDest = "sqlplus:insert into patron(id, org, rank) values(#id, #org, #rank)?dataSource=repository"

		// Takes only resources modified in the last two days, ordered by resid.
		def journalSrc = "sqlplus:select 'j' as id, resid, title, datecreated, datemodified from resources " +
				"where datemodified > current_date-2 order by resid?dataSource=dataFarm"
		def journalDest = "sqlplus:insert into journal_catalog(journal_catalog_id, title, created, modified) " +
                "values(#resid, #title, #created, #modified)?dataSource=repository"

		// Takes only session rows with a timestamp after the previous day.
		def resSrc     = "sqlplus:select 's' as id, resid, sessionid, timestamp, domain " +
                "from ursmap_archive_2011 where timestamp > current_date-1?dataSource=dataFarm"
		def resDest    = "sqlplus:insert into ezproxy_resource_session(res_id, proxy_session_id, session_access_time, domain) " +
                "values(#resid, #sessionid, #sat, #domain)?dataSource=repository"

		// The endpoint strings are stored by name so that runRoute can use patronSource,
		// patronDestination and the others as plain identifiers.
		services.put "rankSource", rankSrc
		services.put "rankDestination", rankDest
		services.put "patronSource", patronSrc
		services.put "patronDestination", patronDest
		services.put "journalSource", journalSrc
		services.put "journalDestination", journalDest
		services.put "resourceSource", resSrc
		services.put "resourceDestination", resDest
	}

	job ("dataFarming") {

		log.info "dataFarming..."


		// maps each result row to a record, chosen by the row's source id
		def dataBinder = {
			def rows = it.in.body
			def dataSet = []
			def record = [:]
			while(rows.next()) {
				switch(rows.getString('id')) {
					case "r":
						record = [rank: rows.getString('rank'), rank_name: rows.getString('rank_name')]; break
					case "p":
						record = [id: rows.getString('pennkey'), org: rows.getString('org_code'), rank: rows.getString('rank')]; break
					case "j":
						record = [resid: rows.getString('resid'), title:  rows.getString('title'), created: rows.getString('datecreated'), modified: rows.getString('datemodified')]; break
					case "s":
						record = [resid: rows.getString('resid'), sessionid: rows.getString('sessionid'), sat: rows.getString('timestamp'), domain: rows.getString('domain')]; break
				}
				// For example, a patron row becomes [id: pennkey, org: org_code, rank: rank],
				// whose keys match the placeholders in patronDestination.
				dataSet.add(record)
			}
			it.out.body = dataSet
			it.out.headers = it.in.headers
		}

		// Each route runs its select, turns the result set into a list of maps, and sends that
		// list to the matching insert endpoint.
		runRoute {
			from(patronSource).process(dataBinder).to patronDestination
			from(journalSource).process(dataBinder).to journalDestination
			from(resourceSource).process(dataBinder).to resourceDestination
		}

	}
}
